/*
 * Stand-in for the game engine's CoronaActivity (the engine is a host program, not served by any
 * registry): an activity whose content is the overlay that plug-ins add views to, with a handler on
 * the main looper. It owns the runtime and is the environment's activity while it lives.
 */
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class CoronaActivity extends Activity {
	private FrameLayout overlayView;
	private Handler handler;
	private CoronaRuntime runtime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overlayView = new FrameLayout(this);
		setContentView(overlayView);
		handler = new Handler(Looper.getMainLooper());
		runtime = new CoronaRuntime();
		CoronaEnvironment.activity = this;
	}

	@Override
	protected void onDestroy() {
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			listener.onExiting(runtime);
		}
		if (CoronaEnvironment.activity == this) {
			CoronaEnvironment.activity = null;
		}
		super.onDestroy();
	}

	public FrameLayout getOverlayView() {
		return overlayView;
	}

	public Handler getHandler() {
		return handler;
	}

	public CoronaRuntime getRuntime() {
		return runtime;
	}
}
