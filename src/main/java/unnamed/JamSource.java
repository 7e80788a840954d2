package unnamed;

/**
 * Where TileRasterizer gets the jams it draws onto tiles; JamTileLayer is one.
 */
public interface JamSource {
   boolean isEnabled();

   JamTile findTile(Tile tile);

   StyleParser getStyles();
}
