/*
 * Stand-in for JNLua's LuaState, which Maven Central does not serve: a Lua stack over one LuaJ
 * state with the standard libraries. Positive indices count from the bottom of the current Java
 * function's frame (its arguments are 1..n), negative ones from the top. Lua errors are LuaJ's
 * LuaError, so a script can catch those raised here with pcall.
 */
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	private final Globals globals = JsePlatform.standardGlobals();
	private final List<LuaValue> stack = new ArrayList<LuaValue>();
	private final List<LuaValue> refs = new ArrayList<LuaValue>();
	private int base = 0;

	private LuaValue get(int index) {
		int i = index > 0 ? base + index - 1 : stack.size() + index;
		return i >= base && i < stack.size() ? stack.get(i) : LuaValue.NONE;
	}

	private LuaValue pop() {
		return stack.remove(stack.size() - 1);
	}

	public int getTop() {
		return stack.size() - base;
	}

	public void pop(int count) {
		stack.subList(stack.size() - count, stack.size()).clear();
	}

	public void pushValue(int index) {
		stack.add(get(index));
	}

	public void pushString(String s) {
		stack.add(LuaValue.valueOf(s));
	}

	public void newTable() {
		stack.add(new LuaTable());
	}

	/** Pushes a Lua function that calls f in a frame of its own. */
	public void pushJavaFunction(final JavaFunction f) {
		stack.add(new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int callerBase = base;
				base = stack.size();
				try {
					for (int i = 1; i <= args.narg(); i++) {
						stack.add(args.arg(i));
					}
					int results = f.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - results, stack.size()).toArray(new LuaValue[results]));
				} finally {
					pop(stack.size() - base);
					base = callerBase;
				}
			}
		});
	}

	/** Pushes a table of the functions under their names. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		// JNLua also registers the table as the named module; this stub ignores moduleName and
		// only pushes the table.
		LuaTable library = new LuaTable();
		for (NamedJavaFunction function : functions) {
			pushJavaFunction(function);
			library.set(function.getName(), pop());
		}
		stack.add(library);
	}

	public void getGlobal(String name) {
		stack.add(globals.get(name));
	}

	public void getField(int index, String key) {
		stack.add(get(index).get(key));
	}

	/** Sets table[key] to the value on top, which is popped. */
	public void setField(int index, String key) {
		LuaValue table = get(index);
		table.set(key, pop());
	}

	public boolean isFunction(int index) {
		return get(index).isfunction();
	}

	public boolean isTable(int index) {
		return get(index).istable();
	}

	/** @return the string or number at index as a string, or null. */
	public String toString(int index) {
		LuaValue value = get(index);
		return value.isstring() ? value.tojstring() : null;
	}

	public int checkInteger(int index) {
		LuaValue value = get(index);
		if (!value.isnumber()) {
			throw new LuaError("bad argument #" + index + " (number expected, got " + value.typename() + ")");
		}
		return value.toint();
	}

	/** Compiles a chunk and pushes it as a function. */
	public void load(String chunk, String chunkName) {
		stack.add(globals.load(chunk, chunkName));
	}

	/** Calls the function below the top nargs values with them as arguments, and pushes nresults results. */
	public void call(int nargs, int nresults) {
		LuaValue[] args = stack.subList(stack.size() - nargs, stack.size()).toArray(new LuaValue[nargs]);
		pop(nargs);
		Varargs results = pop().invoke(LuaValue.varargsOf(args));
		// A negative nresults pushes nothing here, while JNLua's MULTRET (-1) pushes every result.
		for (int i = 1; i <= nresults; i++) {
			stack.add(results.arg(i));
		}
	}

	/** Pops the value on top and keeps it until unref; returns its reference. */
	public int ref() {
		// JNLua's ref stores into a table at a given index; this stub keeps values in its own
		// list, whose freed slots are never reused.
		refs.add(pop());
		return refs.size() - 1;
	}

	public void unref(int reference) {
		refs.set(reference, null);
	}
}
