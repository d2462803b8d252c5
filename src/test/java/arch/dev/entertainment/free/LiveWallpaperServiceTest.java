/*
 * Runs LiveWallpaperService through WallpaperHost under Robolectric with native graphics and
 * checks what it draws, its sensor registration, its redraw timing, its reaction to tilt, scroll
 * and shake, and its shutdown. Accelerometer events go in through the shadow SensorManager.
 * Drawing only happens when a test advances the main looper with idle, so pixel reads right after
 * idle are deterministic. The engine's timer runs on its own thread, which is why
 * awaitFirstTimerRun polls. Because getInstance is static, stopService destroys any service a test
 * leaves alive so the next test builds a fresh one.
 */
package arch.dev.entertainment.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {

	// The placeholders' colours; the default screen is 320 x 470.
	static final int BACKGROUND = 0xFF143CA0, DEEPER_GRASS = 0xFF005A1E, GRASS = 0xFF78D23C;
	/**
	 * The shake and timer tests cycle through the fish in the order FISH, FISH2, FISH3, FISH4,
	 * then back to FISH.
	 */
	static final int FISH = 0xFFFF8C00, FISH2 = 0xFFDC143C, FISH3 = 0xFFFFE600, FISH4 = 0xFFC83CE6;

	final Context context = RuntimeEnvironment.getApplication();
	final SensorManager sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

	@After
	public void stopService() {
		// onDestroy clears the static instance (see shutdownStopsEverything), so later tests never
		// see this one.
		if (LiveWallpaperService.getInstance() != null)
			LiveWallpaperService.getInstance().onDestroy();
	}

	void send(float x, float y, float z) {
		// The service registers itself as the listener, so each event reaches its filters.
		Sensor sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorMgr).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z}).build());
	}

	// The engine's timer runs PollServer 100 ms after the engine is made, on its own thread.
	static void awaitFirstTimerRun() throws InterruptedException {
		// Polls for up to 200 × 10 ms = 2 s until the first run sets minutes_elapsed to 1.
		for (int i = 0; i < 200 && LiveWallpaperService.getInstance().minutes_elapsed == 0; i++)
			Thread.sleep(10);
		assertEquals(1, LiveWallpaperService.getInstance().minutes_elapsed);
	}

	void screenOff() {
		// With the screen marked non-interactive, the draw loop switches to its one-second rate.
		shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
	}

	static void idle(long ms) {
		// Runs every main looper task due within ms from now.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	// The colour at the centre of the engine's fish picture.
	static int fishShown(LiveWallpaperService.MyWallpaperEngine engine) {
		return engine.fishImage.getPixel(30, 20);
	}

	static int pixel(int x, int y) {
		return WallpaperHost.frame.getPixel(x, y);
	}

	@Test
	public void startsAndDrawsTheLayers() throws Exception {
		// The first service that answers the wallpaper intent must require BIND_WALLPAPER.
		ResolveInfo info = context.getPackageManager()
				.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
		assertEquals(Manifest.permission.BIND_WALLPAPER, info.serviceInfo.permission);
		// The wallpaper picker's Settings button opens what xml/mywallpaper names.
		assertEquals(SettingsActivity.class.getName(), new WallpaperInfo(context, info).getSettingsActivity());

		LiveWallpaperService.MyWallpaperEngine engine = WallpaperHost.start();
		LiveWallpaperService service = LiveWallpaperService.getInstance();
		assertTrue(shadowOf(sensorMgr).hasListener(service));
		// The background is 640 px wide, twice the 320 px screen, and the scroll test depends on
		// this.
		assertEquals(640, engine.backgroundImage.getWidth());
		// The dimension string stays empty until the first draw; after that it reads width_height.
		assertEquals("", service.getDimString());

		idle(0);
		assertEquals("320_470", service.getDimString());
		assertEquals(1, service.getScreenResGroup());
		// Pixels are sampled at x = 10, at y = 100 for the background, 420 for the deeper grass
		// and 450 for the grass; the fish sits at the screen centre, x = 160.
		assertEquals(BACKGROUND, pixel(10, 100));
		assertEquals(DEEPER_GRASS, pixel(10, 420));
		assertEquals(GRASS, pixel(10, 450));
		assertEquals(GRASS, pixel(310, 450));
		assertEquals(FISH, pixel(160, 450));

		// Redraws every redrawRate (500) ms, and once a second with the screen off.
		WallpaperHost.frame.eraseColor(0);
		// The frame was erased, so only a new draw can bring FISH back: nothing has been drawn at
		// 450 ms, and at 500 ms the draw has run.
		idle(450);
		assertEquals(0, pixel(160, 450));
		idle(50);
		assertEquals(FISH, pixel(160, 450));
		screenOff();
		// The draw already due at 500 ms runs here, and the next one follows the screen-off rate:
		// nothing at 950 ms after the erase, FISH at 1000 ms.
		idle(500);
		WallpaperHost.frame.eraseColor(0);
		idle(950);
		assertEquals(0, pixel(160, 450));
		idle(50);
		assertEquals(FISH, pixel(160, 450));
	}

	@Test
	public void tiltPansThroughTheFiltersAndSetsTheRedrawRate() {
		WallpaperHost.start();
		LiveWallpaperService service = LiveWallpaperService.getInstance();

		// Full gravity on x and half on y give pans of -40 and 20 and a redraw rate of 450 ms.
		send(9.8f, 4.9f, 0);
		assertEquals(-40f, (float) ReflectionHelpers.getField(service, "x_pan"), 0.01f);
		assertEquals(20f, (float) ReflectionHelpers.getField(service, "y_pan"), 0.01f);
		assertEquals(450, service.redrawRate);

		// Readings that jump between 0 and 1 bring the rate down to 50 ms. A small step to 1.1
		// raises it to 70 ms, and 30 steady readings raise it to 510 ms.
		for (int i = 0; i < 10; i++)
			send(i % 2, 0, 0);
		assertEquals(50, service.redrawRate);
		send(1.1f, 0.1f, 0);
		assertEquals(70, service.redrawRate);
		for (int i = 0; i < 30; i++)
			send(1, 0.1f, 0);
		assertEquals(510, service.redrawRate);
	}

	@Test
	public void scrollMovesTheBackgroundAndTheLayers() {
		LiveWallpaperService.MyWallpaperEngine engine = WallpaperHost.start();
		idle(0);

		// At xOffset 0, bPixels is the screen width minus the background width, 320 - 640 = -320.
		// At xOffset 1 it is 0.
		engine.onOffsetsChanged(0f, 0f, 0.5f, 0f, 0, 0);
		assertEquals(320 - 640, engine.bPixels, 0.001f);
		engine.onOffsetsChanged(1f, 0f, 0.5f, 0f, -220, 0);
		assertEquals(0, engine.bPixels, 0.001f);
		// The fish moves by 220 / 2.2 = 100 px, from 130..190 to 230..290.
		assertEquals(GRASS, pixel(160, 450));
		// x = 235 falls inside the fish's new span of 230..290.
		assertEquals(FISH, pixel(235, 450));
	}

	@Test
	public void hiddenOrDestroyedStopsDrawing() {
		LiveWallpaperService.MyWallpaperEngine engine = WallpaperHost.start();
		LiveWallpaperService service = LiveWallpaperService.getInstance();
		idle(0);

		// Hiding the engine unregisters the listener and stops drawing: nothing is drawn over 2 s.
		// Showing it again re-registers and draws at once.
		engine.onVisibilityChanged(false);
		assertFalse(shadowOf(sensorMgr).hasListener(service));
		WallpaperHost.frame.eraseColor(0);
		idle(2000);
		assertEquals(0, pixel(160, 450));

		engine.onVisibilityChanged(true);
		assertTrue(shadowOf(sensorMgr).hasListener(service));
		idle(0);
		assertEquals(FISH, pixel(160, 450));

		// Destroying the surface stops drawing too, although the engine was last made visible.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		WallpaperHost.frame.eraseColor(0);
		idle(2000);
		assertEquals(0, pixel(160, 450));
	}

	@Test
	public void shakeShowsTheNextFish() throws InterruptedException {
		LiveWallpaperService.MyWallpaperEngine engine = WallpaperHost.start();
		awaitFirstTimerRun();

		for (int colour : new int[] {FISH2, FISH3, FISH4, FISH}) {
			// Waits longer than the 200 ms window after the previous event, so each shake of 20 on
			// x moves to the next colour and wraps from FISH4 to FISH.
			Thread.sleep(200);
			send(20, 0, 0);
			idle(0);
			assertEquals(colour, fishShown(engine));
		}
		// Within 200 ms of the last sensor event a shake is ignored.
		send(0, 0, 20);
		// This event comes straight after the last shake, so the fish stays FISH.
		idle(0);
		assertEquals(FISH, fishShown(engine));
	}

	@Test
	public void settingsTurnShakingOff() throws InterruptedException {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		idle(0);
		assertEquals("Settings", settings.getTitle().toString());
		// Clicking the first item turns allow_shake off. It defaults to true, and this happens
		// before WallpaperHost.start, so the new engine reads false.
		shadowOf(settings.getListView()).performItemClick(0);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allow_shake", true));

		LiveWallpaperService.MyWallpaperEngine engine = WallpaperHost.start();
		awaitFirstTimerRun();
		send(20, 0, 0);
		idle(0);
		assertEquals(FISH, fishShown(engine));
	}

	@Test
	public void timerChangesTheFishAfterSixHoursWithTheScreenOff() throws InterruptedException {
		LiveWallpaperService.MyWallpaperEngine engine = WallpaperHost.start();
		LiveWallpaperService service = LiveWallpaperService.getInstance();
		// fetchImg is the engine's PollServer task. Running it directly adds minutes without
		// waiting for the timer.
		PollServer timerTask = ReflectionHelpers.getField(service, "fetchImg");
		awaitFirstTimerRun();
		screenOff();

		// With the screen off, the run from 359 leaves FISH in place. The next run switches to
		// FISH2 and resets the count to 0.
		service.minutes_elapsed = 359;
		timerTask.run();
		idle(0);
		assertEquals(FISH, fishShown(engine));
		timerTask.run();
		idle(0);
		assertEquals(FISH2, fishShown(engine));
		assertEquals(0, service.minutes_elapsed);
	}

	@Test
	public void shutdownStopsEverything() {
		WallpaperHost.start();
		LiveWallpaperService service = LiveWallpaperService.getInstance();
		// The set wallpaper's engine follows the preview's.
		Timer previewTimer = ReflectionHelpers.getField(service, "fetchTimer");
		service.onCreateEngine();
		PollServer timerTask = ReflectionHelpers.getField(service, "fetchImg");

		// onUnbind returns false and the service stops itself.
		assertFalse(service.onUnbind(new Intent()));
		assertTrue(shadowOf(service).isStoppedBySelf());

		service.onDestroy();
		assertFalse(shadowOf(sensorMgr).hasListener(service));
		assertNull(LiveWallpaperService.getInstance());
		Timer timer = ReflectionHelpers.getField(service, "fetchTimer");
		for (Timer t : new Timer[] {previewTimer, timer})
			assertThrows(IllegalStateException.class, () -> t.schedule(new PollServer(0, 1), 1));
		// Running the stale task after shutdown must not throw. cancel returns false because no
		// run of it is still pending.
		timerTask.run();
		assertFalse(timerTask.cancel());
	}
}
