/*
 * Stand-in for JNLua's NamedJavaFunction, which Maven Central does not serve: a JavaFunction that
 * LuaState.register puts in a library table under its name.
 */
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
