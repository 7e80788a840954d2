package unnamed;

/**
 * One entry of a tile header's index; nothing reads its contents.
 */
final class TileIndexEntry {
}
