/*
 * Checks the plug-in's Lua API from outside: each test runs Lua through the stubbed runtime, then
 * reads the overlay's AdViews (their mpt and layout size) or the events that MAIN's listener
 * collects. Callbacks are fired by hand on a view's listener and followed by idle, so queued work
 * reaches Lua before the asserts. newProcess empties the static plug-in cache and listener list
 * first, so each test's require builds a new LuaLoader.
 */
package plugin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.dotandmedia.android.sdk.AdView;
import com.naef.jnlua.LuaState;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Each test plays the host: it launches CoronaActivity, runs Lua in its runtime and plays the ad
 * server through the ad views' listener.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

	private ActivityController<CoronaActivity> controller;
	private FrameLayout overlay;

	@Before
	public void newProcess() throws Exception {
		// Robolectric keeps static state between tests: forget the plug-in and its listener, as a
		// new process would.
		((Map<?, ?>) staticField(CoronaRuntime.class, "plugins")).clear();
		((Collection<?>) staticField(CoronaEnvironment.class, "listeners")).clear();
		// setup runs onCreate, so this activity owns a new runtime and becomes the environment's
		// activity.
		controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		overlay = controller.get().getOverlayView();
	}

	/**
	 * If a stub field is renamed, getDeclaredField throws NoSuchFieldException and every test
	 * fails in setup.
	 */
	private static Object staticField(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** Puts the plug-in in global lib and records the "adsEvent" events in events. */
	private static final String MAIN = "lib = require 'plugin.library'\nevents = {}\n"
			+ "Runtime:addEventListener('adsEvent', function(e) events[#events + 1] = e.type .. ' ' .. tostring(e.mpt) end)\n";

	/** Runs MAIN and the script as the app's main script. */
	private void start(String script) {
		// MAIN runs first so that lib and events exist for the script; run then calls onStarted on
		// every runtime listener.
		controller.get().getRuntime().run(MAIN + script);
		idle();
	}

	/** Runs a chunk after the main script and returns its result as a string. */
	private String lua(String chunk) {
		LuaState L = controller.get().getRuntime().getLuaState();
		// A compile or runtime error in the chunk escapes as LuaError and fails the test, unless
		// the chunk catches it with pcall.
		L.load(chunk, "=test");
		// One result is always pushed (nil when the chunk returns none), so the pop below keeps
		// the stack balanced.
		L.call(0, 1);
		idle();
		// Null for nil or a table, so a chunk that runs only for its effect returns null.
		String result = L.toString(-1);
		L.pop(1);
		return result;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Children keep the order in which they were added; an index past the end gives null.
	 */
	private AdView ad(int index) {
		return (AdView) overlay.getChildAt(index);
	}

	private static void assertPlaced(AdView view, String mpt, int width, int height) {
		assertEquals(mpt, view.getMpt());
		assertEquals(width, view.getLayoutParams().width);
		assertEquals(height, view.getLayoutParams().height);
	}

	private String events() {
		return lua("return table.concat(events, ', ')");
	}

	@Test
	public void requireReturnsTheSixFunctions() {
		start("");
		// pairs has no fixed order, hence the sort before joining.
		assertEquals("init removeAllBanner show showBanner showInterstitial showSplashPage", lua(
				"local names = {} for name, f in pairs(lib) do assert(type(f) == 'function') names[#names + 1] = name end\n"
				+ "table.sort(names) return table.concat(names, ' ')"));
	}

	@Test
	public void initGivesItsAdListenerToLaterViews() {
		start("lib.show()");
		// init gets a table listener here; only the view shown after it gets an ad listener.
		lua("lib.init({ pluginlibraryevent = function() end }) lib.show()");
		assertNull(ad(0).getAdListener());
		assertNotNull(ad(1).getAdListener());
	}

	@Test
	public void showAddsA320x50dpBanner() {
		start("lib.init(print) lib.show()");
		assertEquals(1, overlay.getChildCount());
		// At Robolectric's default mdpi density one dp is one pixel, so 320 x 50 dp stay 320 and
		// 50.
		assertPlaced(ad(0), "rti_ga_gf_andro_ai_u", 320, 50);
	}

	@Test
	public void showBannerFillsTheWidthAtTheBottomKeepingTheRatio() {
		start("lib.showBanner(10, 20, 160, 50)");
		// With the width at 320 pixels, the 160 x 50 ratio gives a height of 50 × 320 / 160 = 100.
		assertPlaced(ad(0), "rti_ga_gf_andro_ai_u", 320, 100);
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) ad(0).getLayoutParams()).gravity);
	}

	@Test
	public void showBannerWithANonNumberIsALuaErrorAndAddsNothing() {
		start("");
		// pcall catches the LuaError, so the test reads its message instead of failing.
		String message = lua("local ok, message = pcall(lib.showBanner, 0, 0, 'wide', 50) return message");
		assertTrue(message, message.contains("bad argument #3"));
		assertEquals(0, overlay.getChildCount());
	}

	@Test
	public void showInterstitialAddsAFullScreenView() {
		start("lib.showInterstitial()");
		assertPlaced(ad(0), "rti_ga_gf_andro_ax_u", MATCH, MATCH);
	}

	@Test
	public void showSplashPageAddsAFullScreenView() {
		start("lib.showSplashPage()");
		assertPlaced(ad(0), "rti_ga_gf_andro_af_u", MATCH, MATCH);
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void aTabletOfSevenInchesOrMoreGetsTheTabletPlacements() {
		start("lib.show() lib.showBanner(0, 0, 320, 50) lib.showInterstitial() lib.showSplashPage()");
		assertEquals("rti_ga_gf_tandr_gs_u", ad(0).getMpt());
		assertEquals("rti_ga_gf_tandr_gs_u", ad(1).getMpt());
		assertEquals("rti_ga_gf_tandr_gx_u", ad(2).getMpt());
		assertEquals("rti_ga_gf_tandr_gf_u", ad(3).getMpt());
	}

	@Test
	public void removeAllBannerRemovesEveryAdView() {
		start("lib.show() lib.showInterstitial() lib.showSplashPage()");
		lua("lib.removeAllBanner()");
		assertEquals(0, overlay.getChildCount());
	}

	@Test
	public void adCallbacksReachLuaAsAdsEvents() {
		start("lib.init() lib.showSplashPage()");
		ad(0).getAdListener().onNoAdv();
		ad(0).getAdListener().onAdSkippedByFreq();
		ad(0).getAdListener().onNotifySoundOn();
		ad(0).getAdListener().onNotifySoundOff();
		idle();
		assertEquals("closedByNoAdv rti_ga_gf_andro_af_u, lockedByFreq rti_ga_gf_andro_af_u, "
				+ "soundOn rti_ga_gf_andro_af_u, soundOff rti_ga_gf_andro_af_u", events());
	}

	@Test
	public void onCloseRemovesAFullScreenViewButNotABanner() {
		start("lib.init() lib.show()");
		// The banner ignores onClose; only the interstitial shown below is removed and reported.
		ad(0).getAdListener().onClose();
		idle();
		assertEquals(1, overlay.getChildCount());
		assertEquals("", events());

		lua("lib.showInterstitial()");
		ad(1).getAdListener().onClose();
		idle();
		assertEquals(1, overlay.getChildCount());
		// The banner, added first, is now the only child.
		assertEquals("rti_ga_gf_andro_ai_u", ad(0).getMpt());
		assertEquals("onClose rti_ga_gf_andro_ax_u", events());
	}

	@Test
	public void eventsGoThroughTheRuntimeFromOnStartedOn() {
		// Before the main script has run, the plug-in has no runtime: the event is dropped.
		lua(MAIN + "lib.init() lib.show()");
		ad(0).getAdListener().onNoAdv();
		idle();
		assertEquals("", events());

		// run sends onStarted, which gives the listener this runtime; the view made before it now
		// reaches Lua.
		controller.get().getRuntime().run("");
		ad(0).getAdListener().onNoAdv();
		idle();
		assertEquals("closedByNoAdv rti_ga_gf_andro_ai_u", events());
	}

	@Test
	public void onExitingReleasesTheListenerWithOrWithoutOne() {
		start("lib.init(print)");
		// destroy sends onExiting to the listener kept from the first init.
		controller.destroy();
		// A second activity of the same process re-uses the plug-in, here with no listener.
		controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		// The new activity has a new runtime; require returns the cached plug-in, this time with
		// no Lua listener.
		start("lib.init()");
		controller.destroy();
		// Each destroyed activity cleared itself as the environment's activity.
		assertNull(CoronaEnvironment.getCoronaActivity());
	}
}
