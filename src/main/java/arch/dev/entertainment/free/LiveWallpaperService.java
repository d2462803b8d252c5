/*
 * Runs a tilt-driven parallax live wallpaper. Accelerometer readings are smoothed by two Kalman
 * filters into x_pan and y_pan offsets. The engine's draw loop uses those offsets to shift a
 * background, two tiled grass layers and a fish image. A strong shake, when allowShake is set,
 * forces the PollServer task to run at once; that task also runs every 60 seconds on fetchTimer
 * and cycles the fish image. The static instance and engine fields let PollServer reach the
 * service and the latest engine, and the redraw delay shrinks while the device moves and grows
 * while it is still.
 */
package arch.dev.entertainment.free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import arch.dev.livelifewallpaperfree.R;

import java.util.Timer;

public class LiveWallpaperService extends WallpaperService implements SensorEventListener{

	private SensorManager sensorMgr;

	KalmanFilter xKFilter;
	KalmanFilter yKFilter;
	private long lastUpdate;
	float prev_x, prev_y;

	PowerManager pm;

	private Timer fetchTimer;

	public Handler uiHandler;
	private PollServer fetchImg;

	Integer scr_width = null;
	Integer scr_height = null;
	int bg_parallax =0;

	/**
	 * Set in onCreate and cleared in onDestroy; PollServer reaches the service only through
	 * getInstance and cancels itself once this is null.
	 */
	static LiveWallpaperService instance;
	/**
	 * Holds only the most recently created engine, so PollServer swaps the fish image of that
	 * engine alone.
	 */
	static MyWallpaperEngine engine;

	/**
	 * Frame delay in milliseconds while the screen is on; each detected movement lowers it by 50
	 * down to 50, and each still reading raises it by 20 until it reaches at least 500.
	 */
	int redrawRate = 500;
	public int minutes_elapsed=0;
	int x, y;
	public boolean allowShake = false;
	public int curImgIndex = 0;
	public static LiveWallpaperService getInstance()
	{
		return instance;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		Log.v("notification","UNBIND!");
		stopSelf();
		return false;
	}

	/**
	 * Gives "width_height", for example "480_800", once draw has recorded the canvas size, and an
	 * empty string before that.
	 */
	public String getDimString() {
		String filenameAddString = "";
		if ((scr_width != null) && (scr_height != null))
			filenameAddString = scr_width.toString()+"_"+scr_height.toString();
		return filenameAddString;
	}

	/**
	 * Buckets the canvas height: below 300 gives 0, 300 to 499 gives 1, 500 to 999 gives 2 and
	 * 1000 or more gives 3, so a height of 800 gives 2; before the first draw the result is 1.
	 */
	public int getScreenResGroup() {
		int res_group=1;
		if ((scr_width != null) && (scr_height != null))
		{
			if (scr_height < 300)
				res_group = 0;
			else
				if (scr_height >= 500 )
				{
					if (scr_height < 1000)
						res_group = 2;
					else
						res_group = 3;
				}
		}

		return res_group;
	}

	@Override 
	public void onCreate() { 
		super.onCreate(); 
		instance = this;

		uiHandler = new Handler();

		pm = (PowerManager)getSystemService(Context.POWER_SERVICE);

		sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Also registered on every visibility change and unregistered when hidden and in
		// onDestroy.
		sensorMgr.registerListener(this,
				sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);

		xKFilter = new KalmanFilter();
		yKFilter = new KalmanFilter();

		minutes_elapsed = 0;


	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			getAccelerometer(event);
		}

	} 

	/**
	 * Each reading runs predict on both filters, but only measures when the device moved enough;
	 * it then derives the pan offsets and checks for a shake.
	 */
	private void getAccelerometer(SensorEvent event) {
		float[] values = event.values;
		// Movement
		float x = values[0];
		float y = values[1];
		float z = values[2];

		long actualTime = System.currentTimeMillis();

		// Elapsed milliseconds become seconds, so 60 ms gives 0.06, and they scale the process
		// noise before the prediction uses it.
		xKFilter.makeKALMAN_timing_update((actualTime-lastUpdate)/1000.0);
		yKFilter.makeKALMAN_timing_update((actualTime-lastUpdate)/1000.0);

		xKFilter.makeKALMAN_prediction_step();
		yKFilter.makeKALMAN_prediction_step();

		// Changes of 0.125 or less on both axes skip the measurement, so the filters coast on
		// their predicted level and slope.
		if ((Math.abs(this.prev_x - x)>0.125) || (Math.abs(this.prev_y - y)>0.125))
		{
			xKFilter.makeKALMAN_measurement_update(x);
			yKFilter.makeKALMAN_measurement_update(y);
			prev_x=x;
			prev_y=y;			
			if (redrawRate>50)
				redrawRate-=50;
		}
		else
			if (redrawRate<500)
				redrawRate+=20;

		// The filtered level over 9.8 is the tilt as a fraction of gravity, times 40 pixels; a
		// filtered x of 4.9 gives x_pan -20, and only x is negated.
		x_pan = -((float)xKFilter.getResult()/9.8f)*40;
		y_pan = ((float)yKFilter.getResult()/9.8f)*40;

		// squared acceleration magnitude relative to squared standard gravity
		float net_acceleration_magnitude=(x*x+y*y+z*z)/(96.17039f);
		// A ratio of 4 means a magnitude of twice gravity, about 19.6; for example x=0, y=0,
		// z=19.7 gives about 4.03.
		if (net_acceleration_magnitude >= 4)  
		{  
			// The early return skips the lastUpdate assignment, so during a sustained shake a
			// reading 200 ms after the last stored time can trigger again.
			if (actualTime - lastUpdate < 200)
				return;

			if (instance != null && instance.allowShake)
			{
				Log.v("notification","SHAKE IT BABY!");
				// shake event
				if (fetchImg != null)
				{
					// Runs the task directly on the thread that delivers sensor events, outside
					// the timer's 60-second schedule.
					fetchImg.setForceFetch(true);
					fetchImg.run();
				}
			}
		}
		lastUpdate = actualTime;
	}

	@Override 
	public void onAccuracyChanged(Sensor sensor, int accuracy) { 
		//Do nothing 
	} 	


	@Override 
	public void onDestroy() { 
		super.onDestroy(); 
		if( sensorMgr != null) { 
			sensorMgr.unregisterListener(this); 
		} 
		fetchTimer.cancel();
		fetchTimer.purge();

		// Clearing instance makes any later PollServer run cancel itself.
		instance = null;
		Log.v("notification","STOPED!");
	} 

	@Override 
	public Engine onCreateEngine() { 
		// Each new engine replaces the static one that PollServer updates.
		engine = new MyWallpaperEngine(); 
		return engine; 
	} 
	private float y_pan;
	private float x_pan;

	class MyWallpaperEngine extends Engine 
	{
		private final Handler handler = new Handler(); 
		private final Runnable drawRunner = new Runnable() 
		{ 
			@Override 
			public void run() 
			{ 
				draw(); 
			} 
		}; 
		private boolean visible = true; 


		/**
		 * Decoded when the engine is built; fishImage is public so PollServer can replace it.
		 */
		public Bitmap fishImage = BitmapFactory.decodeResource(getResources(), R.drawable.fish);
		public Bitmap backgroundImage = BitmapFactory.decodeResource(getResources(), R.drawable.background);
		public Bitmap grass = BitmapFactory.decodeResource(getResources(), R.drawable.grass);
		public Bitmap deepergrass = BitmapFactory.decodeResource(getResources(), R.drawable.deeper_grass);

		MyWallpaperEngine() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LiveWallpaperService.this);
			allowShake = prefs.getBoolean("allow_shake", true);			                


			WindowManager window = (WindowManager) LiveWallpaperService.this.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			window.getDefaultDisplay().getMetrics(metrics);

			int height = metrics.heightPixels;
			int width =metrics.widthPixels;

			// A background smaller than the screen in either dimension is scaled to twice the
			// screen size, leaving room to pan and translate; a 1080x1920 screen gives 2160x3840.
			if ((width > backgroundImage.getWidth()) || (height>backgroundImage.getHeight()))
				backgroundImage = Bitmap.createScaledBitmap(backgroundImage, width*2, height*2, true);

			// x is the fish's horizontal centre in draw.
			x=width/2;
			y=55;


			Log.v("notification", "POLL CREATED");
			// A later engine (the set wallpaper after its preview) takes over the one timer.
			if (fetchTimer != null)
				fetchTimer.cancel();
			// The counter starts at 0 with a threshold of 1, and the first run comes after 100 ms,
			// then every 60000 ms, so each run counts one minute.
			fetchImg = new PollServer(0,1);
			fetchTimer = new Timer();

			fetchTimer.schedule(fetchImg, 100, 60000);

		}

        @Override
        public void onCreate(SurfaceHolder sh) {
			super.onCreate(sh);
			WindowManager window = (WindowManager) LiveWallpaperService.this.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			window.getDefaultDisplay().getMetrics(metrics);

			int height = metrics.heightPixels;
			int width =metrics.widthPixels;
			// A bitmap already scaled by the constructor exceeds the screen, so this check does
			// not scale it a second time.
			if ((width > backgroundImage.getWidth()) || (height>backgroundImage.getHeight()))
				backgroundImage = Bitmap.createScaledBitmap(backgroundImage, width*2, height*2, true);
        }

        @Override
        public void onVisibilityChanged(boolean visible) { 
            // Visible engines listen to the sensor and start the draw loop; hidden ones stop both
            // to save power.
            this.visible = visible; 
            if (visible) { 
                if (sensorMgr != null && instance != null) { 
                        sensorMgr.registerListener(instance,
                    		sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    		SensorManager.SENSOR_DELAY_UI);
                }

				handler.post(drawRunner); 
			} else { 
				if (sensorMgr != null && instance != null) { 
					sensorMgr.unregisterListener(instance); 
			} 

			handler.removeCallbacks(drawRunner); 
			} 
		} 

		@Override 
		public void onSurfaceDestroyed(SurfaceHolder holder) { 
			super.onSurfaceDestroyed(holder); 
			this.visible = false; 
			handler.removeCallbacks(drawRunner); 
		} 

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			// Maps the launcher offset from 0 to 1 onto the background's spare width; with a
			// canvas width of 1080 and a background of 2160, an offset of 0 gives -1080 and 1
			// gives 0, and the value is 0 before the first draw has set the width.
			if (scr_width!=null)bPixels = ((scr_width-backgroundImage.getWidth())*(1-xOffset));
			else 
				bPixels = 0;

			// mPixels shifts the grass and fish at different ratios in draw, which gives the
			// layers their parallax.
			mPixels = xPixels;
			this.draw();
		} 


		float mPixels;
		float bPixels;

		void drawMultiLineText(String str, float x, float y, Paint paint, Canvas canvas)
		{
			String[] lines = str.split("\n");
			float txtSize = -paint.ascent() + paint.descent(); 

			if (paint.getStyle() == Paint.Style.FILL_AND_STROKE || paint.getStyle() == Paint.Style.STROKE){ 
				txtSize += paint.getStrokeWidth(); // add stroke width to the text size 
			}  
			float lineSpace = txtSize*0.2f; // default line spacing 

			for (int i=0; i<lines.length; i++) { 
				canvas.drawText(lines[i], x, y + (txtSize + lineSpace) * i, paint); 
			}    
		} 


		/**
		 * Draws the layers back to front on a locked canvas, records the canvas size for the other
		 * methods, posts the frame, then schedules the next one.
		 */
		void draw() {

			final SurfaceHolder holder = getSurfaceHolder(); 
			Canvas c = null; 
			try { 
				c = holder.lockCanvas(); 
				if (c != null) { 
					// clear screen
					c.drawColor(Color.BLACK);

					scr_width = c.getWidth();
					scr_height = c.getHeight();

					c.save();
					// The background moves by the launcher offset and then by the tilt pan.
					c.translate(bPixels, 0);

					c.drawBitmap(backgroundImage, x_pan, y_pan, null);

					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setColor(Color.BLACK);
					paint.setTextSize(25);
					c.restore();

					c.save();

					int draw_start_pos=0;

					if (deepergrass!=null)
					{		
						// Deeper grass uses four times x_pan and mPixels over 1.1, so it moves
						// most with tilt.
						draw_start_pos = Math.round((x_pan*4) - mPixels/1.1f - deepergrass.getWidth()/2);

						// Steps the start left until it is at or below minus one tile width, so
						// tiling covers the left edge; with a width of 200, a start of 150 becomes
						// -50 and then -250.
						while (draw_start_pos > -deepergrass.getWidth())
						{
							draw_start_pos -= deepergrass.getWidth();
						}

						float y_pos = scr_height-deepergrass.getHeight() + y_pan*2.2f;
						c.drawBitmap(deepergrass, draw_start_pos, y_pos, null);
						draw_start_pos += deepergrass.getWidth();
						while (draw_start_pos < scr_width)
						{
							c.drawBitmap(deepergrass, draw_start_pos, y_pos, null);
							draw_start_pos += deepergrass.getWidth();
						}
					}
					c.restore();
					c.save();

					if (grass!=null)
					{		
						draw_start_pos = Math.round((x_pan*2) - mPixels/1.7f - grass.getWidth()/2);

						while (draw_start_pos > -grass.getWidth())
						{
							draw_start_pos -= grass.getWidth();
						}

						// The grass shows 97% of its height plus twice y_pan, and the clamp keeps
						// its bottom edge from rising above the screen's bottom.
						float y_pos = scr_height-grass.getHeight()*0.97f + y_pan*2;
						if (y_pos < (scr_height-grass.getHeight()))
							y_pos = scr_height-grass.getHeight();
						c.drawBitmap(grass, draw_start_pos , y_pos, null);
						draw_start_pos += grass.getWidth();
						while (draw_start_pos < scr_width)
						{
							c.drawBitmap(grass, draw_start_pos, y_pos, null);
							draw_start_pos += grass.getWidth();
						}
					}

					c.restore();
					c.save();
					c.translate(-mPixels/2.2f, 0);

					if (fishImage != null) {
						// A fish shorter than the screen sits at the bottom with 5% of it below
						// the edge; a taller one is drawn from the top.
						if (fishImage.getHeight() < scr_height)
							c.drawBitmap(fishImage, x - fishImage.getWidth()/2 + x_pan, scr_height-fishImage.getHeight()*0.95f + y_pan, null);
						else
							c.drawBitmap(fishImage, x - fishImage.getWidth()/2 + x_pan, y_pan, null); 
					} 

					c.restore(); 
				} 
			} finally 
			{ 
				// Unlocking in finally releases the canvas even if a drawing call throws.
				if (c != null && holder != null) { 
					holder.unlockCanvasAndPost(c); 
				} 
			} 

			// Drops any queued frame so that offset-triggered draws do not start a second loop.
			handler.removeCallbacks(drawRunner); 

			// The screen-on delay follows redrawRate; with the screen off, frames come every
			// second.
			if (visible) 
			{ 
				PowerManager pm = (PowerManager)instance.getSystemService(Context.POWER_SERVICE);
				boolean isScreenOn = pm.isScreenOn();
				if (isScreenOn)
					handler.postDelayed(drawRunner, redrawRate); 
				else
					handler.postDelayed(drawRunner, 1000);
			}


		}
	}
}
