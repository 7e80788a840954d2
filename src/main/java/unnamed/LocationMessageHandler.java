/*
 * Handler that turns message codes 1 to 4 into calls on a location overlay; unknown codes do
 * nothing. Because the no-argument Handler constructor runs implicitly, messages are handled on
 * the looper of the thread that creates it.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public final class LocationMessageHandler extends Handler{
	private final MyLocationOverlay overlay;
	
	public LocationMessageHandler(MyLocationOverlay overlay){
		this.overlay = overlay;
	}

	@Override
    public void handleMessage(Message msg) {
    	// Exceptions are swallowed. If overlay.hideBalloonIfShowing() throws, message 1 is not rescheduled and the
    	// repeat stops.
    	try{
            switch (msg.what) {
            case 1:
            	overlay.hideBalloonIfShowing();
                // Dropping pending code-1 messages first leaves only one repeat queued, even if
                // code 1 was posted several times.
                removeMessages(1);
                // repeat every 10 seconds
                sendEmptyMessageDelayed(1, 10000L);
                break;
            case 2:
            	overlay.resetGpsStatus();
            	break;
            	
            case 3:
            	overlay.startNetworkLocation();
                break;
            	
            case 4:
            	overlay.stopNetworkLocation();
                break;
            }

    	}catch(Exception e){
    		//ignore
    	}
    }
}
