/*
 * Stand-in for the game engine's CoronaRuntime (the engine is a host program, not served by any
 * registry): one Lua state with the standard libraries, a global Runtime with addEventListener and
 * dispatchEvent, and require "plugin.NAME" loading the class plugin.NAME.LuaLoader, created once per
 * process.
 */
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.Map;

public class CoronaRuntime {
	private static final Map<String, JavaFunction> plugins = new HashMap<String, JavaFunction>();

	private static final String RUNTIME =
			"table.insert(package.searchers, 2, ...)\n"
			+ "local listeners = {}\n"
			+ "Runtime = {}\n"
			+ "function Runtime:addEventListener(name, listener)\n"
			+ "  listeners[name] = listeners[name] or {}\n"
			+ "  table.insert(listeners[name], listener)\n"
			+ "end\n"
			+ "function Runtime:dispatchEvent(event)\n"
			+ "  for _, listener in ipairs(listeners[event.name] or {}) do\n"
			+ "    if type(listener) == 'function' then listener(event) else listener[event.name](listener, event) end\n"
			+ "  end\n"
			+ "end\n";

	private final LuaState luaState = new LuaState();

	CoronaRuntime() {
		luaState.load(RUNTIME, "=runtime");
		// The searcher that require asks for plugin.NAME: it returns the plug-in as the loader,
		// which require then invokes with the module name as argument 1.
		luaState.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				String name = L.toString(1);
				JavaFunction plugin = plugin(name);
				if (plugin != null) {
					L.pushJavaFunction(plugin);
				} else {
					L.pushString("\n\tno class '" + name + ".LuaLoader'");
				}
				return 1;
			}
		});
		luaState.call(1, 0);
	}

	private static synchronized JavaFunction plugin(String name) {
		if (!plugins.containsKey(name) && name.startsWith("plugin.")) {
			try {
				plugins.put(name, (JavaFunction) Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance());
			} catch (ClassNotFoundException e) {
				return null;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return plugins.get(name);
	}

	public LuaState getLuaState() {
		return luaState;
	}

	/** The host's step: runs the app's main script, then tells every runtime listener that the runtime has started. */
	public void run(String mainScript) {
		luaState.load(mainScript, "=main.lua");
		luaState.call(0, 0);
		// Corona also calls onLoaded before main.lua, and onSuspended and onResumed; this stub
		// calls only onStarted, after the script.
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			listener.onStarted(this);
		}
	}
}
