/*
 * Stand-in for the game engine's CoronaLua helpers (the engine is a host program, not served by any
 * registry): listener checks and references that keep Lua values alive.
 */
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public final class CoronaLua {
	private CoronaLua() {
	}

	/** A function, or a table with a function field named eventName. */
	public static boolean isListener(LuaState L, int index, String eventName) {
		if (L.isFunction(index)) {
			return true;
		}
		if (!L.isTable(index)) {
			return false;
		}
		L.getField(index, eventName);
		boolean listener = L.isFunction(-1);
		L.pop(1);
		return listener;
	}

	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref();
	}

	public static void deleteRef(LuaState L, int ref) {
		if (ref >= 0) {
			L.unref(ref);
		}
	}
}
