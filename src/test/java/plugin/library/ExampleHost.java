/*
 * Drives one pass of the plug-in through the Corona stubs under Robolectric: the script's require
 * reaches the plug-in through the runtime, the views it makes land in the overlay, and the loop
 * prints each one's placement, size and gravity. Work posted to the main looper runs only when the
 * looper is idled, so the overlay is read after that.
 */
package plugin.library;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.dotandmedia.android.sdk.AdView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The example's host, run by name (-Dtest=ExampleHost): launches CoronaActivity, the app's launcher,
 * runs the Lua file given by -Dscript (examples/main.lua by default) as the app's main script,
 * lists the ad views in the overlay, then destroys the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	@Test
	public void run() throws Exception {
		ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		CoronaActivity activity = controller.get();

		String script = System.getProperty("script", "examples/main.lua");
		// A missing file throws NoSuchFileException; run executes the text as main.lua, then calls
		// onStarted on the runtime listeners.
		activity.getRuntime().run(new String(Files.readAllBytes(Paths.get(script)), StandardCharsets.UTF_8));
		shadowOf(Looper.getMainLooper()).idle();

		FrameLayout overlay = activity.getOverlayView();
		System.out.println(overlay.getChildCount() + " ad views");
		for (int i = 0; i < overlay.getChildCount(); i++) {
			AdView view = (AdView) overlay.getChildAt(i);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
			// Gravity is printed only when set, in hex: BOTTOM | CENTER_HORIZONTAL prints 0x51.
			System.out.println("ad view " + view.getMpt() + " " + size(params.width) + " x " + size(params.height)
					+ (params.gravity != FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY ? " gravity 0x" + Integer.toHexString(params.gravity) : ""));
		}
		controller.destroy();
	}

	private static String size(int px) {
		// MATCH_PARENT is -1, so full-screen views print match_parent; other sizes print as
		// pixels.
		return px == ViewGroup.LayoutParams.MATCH_PARENT ? "match_parent" : String.valueOf(px);
	}
}
