package unnamed;

/**
 * The meta part of a jams reply: the time it was made, in milliseconds.
 */
final class TileMeta {
   long time;

   TileMeta(long time) {
      this.time = time;
   }
}
