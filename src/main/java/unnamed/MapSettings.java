package unnamed;

/**
 * Switches TileCache reads: forceUpdate treats every cached tile as outdated, offlineMode never
 * downloads.
 */
public class MapSettings {
   public static boolean forceUpdate;
   public static boolean offlineMode;
}
