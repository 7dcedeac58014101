// Stand-in for the host platform's IdeScriptEngineManager: finds the scripting engines of the IDE; there are none here.
package com.intellij.ide.script;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IdeScriptEngineManager {
  private static final IdeScriptEngineManager INSTANCE = new IdeScriptEngineManager();

  public static @NotNull IdeScriptEngineManager getInstance() {
    return INSTANCE;
  }

  /** No scripting engines are installed here. */
  public @Nullable IdeScriptEngine getEngineByName(@NotNull String engineName, @Nullable ClassLoader loader) {
    return null;
  }
}
