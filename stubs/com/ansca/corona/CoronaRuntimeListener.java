/*
 * Stand-in for the game engine's CoronaRuntimeListener (the engine is a host program, not served by
 * any registry): the runtime's life-cycle events that a plug-in listens to.
 */
package com.ansca.corona;

public interface CoronaRuntimeListener {
	void onLoaded(CoronaRuntime runtime);

	void onStarted(CoronaRuntime runtime);

	void onSuspended(CoronaRuntime runtime);

	void onResumed(CoronaRuntime runtime);

	void onExiting(CoronaRuntime runtime);
}
