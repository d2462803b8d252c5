/*
 * A timer task that counts minutes and cycles the engine's fish image among four drawables. Each
 * run adds one to the service's minutes_elapsed. The image changes either when the screen is off
 * and more than 360 runs have passed since the last change, or when forceFetch is set and the
 * screen is on. The change is posted to the service's handler, which resets the counter and flags,
 * advances curImgIndex through 0, 1, 2, 3 and back to 0, and decodes the matching drawable. The
 * task cancels itself once the service is gone.
 */
package arch.dev.entertainment.free;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.util.Log;

import arch.dev.livelifewallpaperfree.R;

import java.util.TimerTask;

public class PollServer extends TimerTask {

    private int fetchTime;
    private int timerThreshhold;
    private boolean forceFetch;
    private boolean forceFetchTrigger = true;
    /**
     * Static, so the count is shared by every instance.
     */
    private static int releaseFetcher = 0;

    public PollServer(int fetchTimerValue, int threshhold) {
        fetchTime=fetchTimerValue;
        timerThreshhold=threshhold;
    } 
    /**
     * With forceFetchTrigger set, val is stored at once; otherwise calls are counted, and the
     * fourth one stores val and sets the trigger again.
     */
    public void setForceFetch(boolean val)
    {
        if (forceFetchTrigger)
        {
            forceFetch = val;
        } else
        {
            releaseFetcher++;
            if (releaseFetcher>3)
            {	
                releaseFetcher=0;
                forceFetchTrigger = true;
                forceFetch = val;
            } 
        }
    }

    @Override
    public void run() {

        Log.v("notification","Fetch! FUNCTIONAL");
        if (LiveWallpaperService.getInstance() == null)
        {
            cancel();
        }
        else
        {
            boolean timedChangeDue=false;
            PowerManager pm = (PowerManager)LiveWallpaperService.getInstance().getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = pm.isScreenOn();
            // With the threshold of 1 used by the service, every run with the screen off sets
            // timedChangeDue, and fetchTime resets.
            fetchTime+=1;
            // timedChangeDue is set only while the screen is off.
            if ((fetchTime >= timerThreshhold) && !isScreenOn)
            {
                fetchTime=0;
                timedChangeDue=true;
            }

            Log.v("notification","Fetch! timedChangeDue:"+timedChangeDue+",forceFetch:"+forceFetch+",isScreenOn:"+isScreenOn);
            LiveWallpaperService.getInstance().minutes_elapsed +=1;
            // With one run per minute, more than 360 means more than six hours since the last
            // change.
            if ( (timedChangeDue && (LiveWallpaperService.getInstance().minutes_elapsed>360)) ||
                    (forceFetch && isScreenOn))
            {

                // Posted to the handler created in the service's onCreate, so the swap happens on
                // the service's main thread rather than the timer thread.
                LiveWallpaperService.getInstance().uiHandler.post(new Runnable() {  
                    @Override  
                    public void run() {  
                        LiveWallpaperService.getInstance().minutes_elapsed = 0;
                        forceFetch = false;
                        forceFetchTrigger=true;
                        // cycle to the next image
                        if (LiveWallpaperService.getInstance().curImgIndex<3) LiveWallpaperService.getInstance().curImgIndex++;
                        else LiveWallpaperService.getInstance().curImgIndex=0;

                        switch (LiveWallpaperService.getInstance().curImgIndex) {
                            case 0:
                                LiveWallpaperService.engine.fishImage = BitmapFactory.decodeResource(LiveWallpaperService.getInstance().getResources(), R.drawable.fish);
                                break;
                            case 1:
                                LiveWallpaperService.engine.fishImage = BitmapFactory.decodeResource(LiveWallpaperService.getInstance().getResources(), R.drawable.fish2);
                                break;
                            case 2:
                                LiveWallpaperService.engine.fishImage = BitmapFactory.decodeResource(LiveWallpaperService.getInstance().getResources(), R.drawable.fish3);
                                break;
                            case 3:
                                LiveWallpaperService.engine.fishImage = BitmapFactory.decodeResource(LiveWallpaperService.getInstance().getResources(), R.drawable.fish4);
                                break;
                        }
                    }  
                  });  				

            }
        }
    }

}
