/*
 * Checks the app's outside entry points as the manifest declares them and as they behave when
 * called: the home-screen widget, the wearable message service, the live wallpaper and the
 * promotion icons on MainActivity. Manifest lookups go through the PackageManager. saveCaller
 * writes a caller name to the shared preferences, so each entry point can be seen to start a call
 * with saved settings. The wallpaper engine draws through ShadowEngine, whose SurfaceHolder paints
 * onto whatever bitmap the test puts in the static screen field.
 */
package com.caltaro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.View;

import com.caltaro.fakecall.callerscreen.CallingScreen;
import com.caltaro.fakecall.service.BackgroundService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Proxy;

/**
 * The entry points other programs call: the home-screen widget, the watch message, the live
 * wallpaper and the "apps for free" icons of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

	/** The promoted apps' packages in PromoList.APPS order. */
	private static final String[] PROMOS = { "whistlephonefinder", "transparentphone", "megazoomcamera",
			"antimosquitoprank", "metaldetectorhd", "nightvisioncamera", "soundmeterhd", "cartooncamera",
			"thermalcamera", "thermometer", "fireworks2015", "flashlight", "voice", "santavoice", "dogwhistle",
			"hacktheworld", "dogvision" };
	/**
	 * The five icon slots of the main screen, in the order promotions fill them.
	 */
	private static final int[] ICONS = { R.id.iconButton0, R.id.iconButton1, R.id.iconButton2, R.id.iconButton3,
			R.id.iconButton4 };

	private final Application app = RuntimeEnvironment.getApplication();
	private final PackageManager pm = app.getPackageManager();
	/**
	 * Set only by startMain, so pauseMain knows whether a test opened the main screen.
	 */
	private ActivityController<MainActivity> main;

	/** The wallpaper host's surface: the engine's holder draws on the bitmap the test gives it. */
	@Implements(WallpaperService.Engine.class)
	public static class ShadowEngine {
		/**
		 * Static because Robolectric creates the shadow instances itself. The test swaps in a new
		 * bitmap before each surface size so the drawing lands at that size.
		 */
		static Bitmap screen;

		@Implementation
		public SurfaceHolder getSurfaceHolder() {
			// Only lockCanvas does anything: it returns a canvas on the current screen bitmap, and
			// every other call on the holder returns null.
			return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
					new Class<?>[] { SurfaceHolder.class },
					(proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(screen) : null);
		}
	}

	@After
	public void pauseMain() {
		// The widget, watch and wallpaper tests never start MainActivity, so there is nothing to
		// pause for them.
		if (main != null)
			main.pause();
	}

	private void saveCaller(String name) {
		CallConfig saved = new CallConfig();
		saved.callerName = name;
		// Written to the "FakeCall_shared" file, from which the widget and the watch service take
		// the caller.
		saved.writeToEditor(app.getSharedPreferences("FakeCall_shared", Context.MODE_PRIVATE).edit());
	}

	@Test
	public void widgetTapOpensCallingScreenWithSavedSettings() {
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
		// Found through the widget update broadcast, as a launcher finds providers, with meta-data
		// so the provider info resource can be checked.
		ResolveInfo provider = pm.queryBroadcastReceivers(update, PackageManager.GET_META_DATA).get(0);
		assertEquals(FakeCallWidgetProvider.class.getName(), provider.activityInfo.name);
		assertEquals(R.xml.appwidget_info, provider.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int unsaved = widgets.createWidget(FakeCallWidgetProvider.class, R.layout.appwidget);
		// A widget made before anything is saved starts a call with CallConfig's default caller
		// name.
		assertEquals(new CallConfig().callerName, tapWidget(widgets, unsaved).getStringExtra("fakecall.caller.name"));

		saveCaller("Widget caller");
		// A widget created after saving carries the saved name in its CallingScreen intent.
		Intent call = tapWidget(widgets, widgets.createWidget(FakeCallWidgetProvider.class, R.layout.appwidget));
		assertEquals(CallingScreen.class.getName(), call.getComponent().getClassName());
		assertEquals("Widget caller", call.getStringExtra("fakecall.caller.name"));
	}

	private Intent tapWidget(ShadowAppWidgetManager widgets, int widget) {
		// The click fires the widget's pending intent, which Robolectric records on the
		// application rather than on an activity.
		widgets.getViewFor(widget).findViewById(R.id.iv_widget).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void watchButtonStartsTheCallAtOnce() {
		Intent message = new Intent("com.google.android.gms.wearable.MESSAGE_RECEIVED",
				Uri.parse("wear://watch/button_pressed")).setPackage(app.getPackageName());
		// The service must be the one the manifest registers for this action and data.
		assertEquals(WearMessageListenerService.class.getName(), pm.queryIntentServices(message, 0).get(0).serviceInfo.name);

		saveCaller("Watch caller");
		WearMessageListenerService service = Robolectric.buildService(WearMessageListenerService.class).create().get();
		// The lambda supplies only the message's path; any path other than /button_pressed starts
		// nothing.
		service.onMessageReceived(() -> "/other");
		assertNull(shadowOf(service).getNextStartedService());

		service.onMessageReceived(() -> "/button_pressed");
		Intent started = shadowOf(service).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
		// The service is told to start the call at once through EXTRA_START_FAKE_CALL, with the
		// saved caller.
		assertTrue(started.getBooleanExtra("EXTRA_START_FAKE_CALL", false));
		assertEquals("Watch caller", started.getStringExtra("fakecall.caller.name"));
	}

	@Test
	@Config(shadows = ShadowEngine.class)
	public void wallpaperIsDrawnScaledAndReloadedAfterSurfaceLossOrRotation() {
		Intent picker = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName());
		ResolveInfo found = pm.queryIntentServices(picker, PackageManager.GET_META_DATA).get(0);
		assertEquals(CallWallpaperService.class.getName(), found.serviceInfo.name);
		assertEquals(R.xml.wallpaper, found.serviceInfo.metaData.getInt(WallpaperService.SERVICE_META_DATA));

		// The colour of the picture's top-left pixel, compared below with the far corner of each
		// surface.
		int color = BitmapFactory.decodeResource(app.getResources(), R.drawable.wallpaper).getPixel(0, 0);
		WallpaperService.Engine engine = Robolectric.buildService(CallWallpaperService.class).create().get().onCreateEngine();
		// The holder from a fresh ShadowEngine behaves like the engine's own, so it can be passed
		// to the engine's callbacks.
		SurfaceHolder holder = new ShadowEngine().getSurfaceHolder();

		ShadowEngine.screen = Bitmap.createBitmap(144, 256, Bitmap.Config.ARGB_8888);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 144, 256);
		// Cleared after the size is set, so the pixel checked next must come from the drawing done
		// on visibility.
		ShadowEngine.screen.eraseColor(0);
		engine.onVisibilityChanged(true);
		// The bottom-right pixel of a 144 by 256 surface has the picture's colour, so the picture
		// covers the whole surface.
		assertEquals(color, ShadowEngine.screen.getPixel(143, 255));

		// After the surface is lost and a larger one is created, the engine must draw the picture
		// again at 300 by 400.
		engine.onSurfaceDestroyed(holder);
		ShadowEngine.screen = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 300, 400);
		ShadowEngine.screen.eraseColor(0);
		engine.onVisibilityChanged(true);
		assertEquals(color, ShadowEngine.screen.getPixel(299, 399));

		// a rotation: the same surface gets a new size
		ShadowEngine.screen = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// There is no onSurfaceCreated here; a size change alone must make the next draw use 400
		// by 300.
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 400, 300);
		ShadowEngine.screen.eraseColor(0);
		engine.onVisibilityChanged(true);
		assertEquals(color, ShadowEngine.screen.getPixel(399, 299));
	}

	private MainActivity startMain() {
		// Kept in the field so pauseMain pauses it after the test.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		return main.get();
	}

	private Uri tap(MainActivity activity, int icon) {
		activity.findViewById(icon).performClick();
		// The icon starts a view intent, and only its data uri matters.
		return shadowOf(activity).getNextStartedActivity().getData();
	}

	@Test
	public void appsForFreeIconOpensItsStorePage() {
		MainActivity activity = startMain();
		// With no promoted app installed, every slot is filled, up to the fifth.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iconButton4).getVisibility());
		// The first slot opens the store page of the first promoted package through the market
		// scheme.
		assertEquals(Uri.parse("market://details?id=com.caltaro.whistlephonefinder"), tap(activity, R.id.iconButton0));
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(pm).installPackage(info);
	}

	@Test
	public void installedAppsAreSkippedAndSpareSlotsHidden() {
		// Every promoted package except indexes 1 and 16 is installed, so those two are all that
		// remain.
		for (int i = 0; i < PROMOS.length; i++)
			if (i != 1 && i != 16)
				install("com.caltaro." + PROMOS[i]);

		MainActivity activity = startMain();
		// Installed apps are skipped and the rest keep their order: index 1 lands in the first
		// slot and index 16 in the second.
		assertEquals("com.caltaro." + PROMOS[1], tap(activity, R.id.iconButton0).getQueryParameter("id"));
		assertEquals("com.caltaro." + PROMOS[16], tap(activity, R.id.iconButton1).getQueryParameter("id"));
		// With only two promotions left, slots 2 to 4 are INVISIBLE, which keeps their space,
		// rather than GONE.
		for (int i = 2; i < ICONS.length; i++)
			assertEquals(View.INVISIBLE, activity.findViewById(ICONS[i]).getVisibility());
	}

	@Test
	public void storeWebPageWhenNoMarketApp() {
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		// A browser for http view intents is the only handler. With checkActivities on, starting
		// an intent that no activity resolves throws, so the market link fails.
		shadowOf(pm).addActivityIfNotPresent(browser);
		shadowOf(pm).addIntentFilterForActivity(browser, web);
		shadowOf(app).checkActivities(true);

		MainActivity activity = startMain();
		// After that failure the icon falls back to the store's web page over http, with the same
		// id.
		assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.caltaro.whistlephonefinder"),
				tap(activity, R.id.iconButton0));
	}
}
