/*
 * Acts as the system's wallpaper host for tests. start adds an accelerometer, builds the service
 * and its engine, points the engine's surface at a fresh frame bitmap and makes the engine
 * visible, then returns the engine so tests can call its callbacks. After that, tests read frame's
 * pixels, and nothing is drawn until the main looper is idled.
 */
package arch.dev.entertainment.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The wallpaper manager's part, done here by Robolectric: a phone with an accelerometer binds
 * LiveWallpaperService, asks it for an engine, gives the engine a surface over {@link #frame} and
 * shows it. Run as the start example, it writes the drawn frame to target/wallpaper.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {

	/**
	 * Replaced on each start and sized to the display, 320 × 470 by default. It holds whatever the
	 * latest engine drew.
	 */
	static Bitmap frame;

	static LiveWallpaperService.MyWallpaperEngine start() {
		SensorManager sensorMgr = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the service exists, so it is present whenever the
		// service asks for sensors.
		shadowOf(sensorMgr).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
		LiveWallpaperService.MyWallpaperEngine engine = (LiveWallpaperService.MyWallpaperEngine) service.onCreateEngine();

		DisplayMetrics metrics = service.getResources().getDisplayMetrics();
		frame = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(frame);
		((BaseSurfaceHolder) engine.getSurfaceHolder()).mSurface = new Surface() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				return canvas;
			}

			@Override
			public void unlockCanvasAndPost(Canvas c) {
			}
		};
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);

		engine.onCreate(engine.getSurfaceHolder());
		// The engine is made visible last, after the surface is in place, so the drawing it
		// schedules finds a canvas.
		engine.onVisibilityChanged(true);
		return engine;
	}

	@Test
	public void showWallpaper() throws IOException {
		start();
		// Two seconds of looper time lets several redraws run before the frame is saved. The
		// target directory must already exist, or the write throws.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
