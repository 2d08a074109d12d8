/*
 * Stand-in for the game engine's CoronaRuntimeTaskDispatcher (the engine is a host program, not
 * served by any registry): queues tasks on the main looper, where this stand-in's Lua runs.
 */
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
	private final LuaState luaState;

	public CoronaRuntimeTaskDispatcher(LuaState L) {
		luaState = L;
	}

	/** Runs the task with the runtime that owns the state; a task for a runtime that is gone is dropped. */
	public void send(final CoronaRuntimeTask task) {
		// Corona runs tasks on its GL thread; this stub uses the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
				if (activity != null && activity.getRuntime().getLuaState() == luaState) {
					task.executeUsing(activity.getRuntime());
				}
			}
		});
	}
}
