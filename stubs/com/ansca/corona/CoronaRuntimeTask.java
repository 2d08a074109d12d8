/*
 * Stand-in for the game engine's CoronaRuntimeTask (the engine is a host program, not served by any
 * registry): work that a CoronaRuntimeTaskDispatcher runs against a runtime.
 */
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
