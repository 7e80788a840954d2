package unnamed;

import android.content.Context;

/**
 * Adds no behaviour; it only passes all constructor arguments to Tile.
 */
public class WifiCellCollector extends Tile {

    public WifiCellCollector(Context ctx,long storageLimit,int mapId,
            int scale,int x,int y,String layer,boolean useTileStorage) {
        super(ctx,storageLimit,mapId,scale,x,y,layer,useTileStorage);
    }
    
}
