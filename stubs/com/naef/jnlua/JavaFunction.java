/*
 * Stand-in for JNLua's JavaFunction, which Maven Central does not serve: a Java function that
 * Lua can call. The Lua work itself is done by LuaJ (see LuaState).
 */
package com.naef.jnlua;

public interface JavaFunction {
	/**
	 * Called with the function's arguments at 1..n of the state's stack.
	 * @return the number of values on top of the stack that are returned to Lua.
	 */
	int invoke(LuaState L);
}
