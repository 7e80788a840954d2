/*
 * Handler on the render thread's looper. Message 0 draws a frame, message 1 stops the looper, and
 * an exception from either is dropped.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

final class RenderHandler extends Handler
{
	private final MapSurfaceView owner;

	RenderHandler(MapSurfaceView owner)
	{
		this.owner = owner;
	}
	
	public void handleMessage(Message msg) 
	{ 
		try
		{
			switch (msg.what)
			{ 
				case 0:
					owner.drawFrame();
					return;
				case 1:
					owner.stopLooper();
				break;
			}
		}
		catch(Exception e)
		{
			
		}
	}
}
