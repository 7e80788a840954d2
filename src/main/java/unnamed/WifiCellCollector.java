/*
 * Tile subclass whose only constructor forwards every argument unchanged to Tile, adding nothing
 * of its own.
 */
package unnamed;

import android.content.Context;

public class WifiCellCollector extends Tile {

    public WifiCellCollector(Context ctx,long key,int tileX,
            int tileY,int zoom,int type,String request,boolean cancelled) {
        super(ctx,key,tileX,tileY,zoom,type,request,cancelled);
    }
    
}
