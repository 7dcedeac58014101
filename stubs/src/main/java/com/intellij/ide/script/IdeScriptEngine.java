// Stand-in for the host platform's IdeScriptEngine: a scripting language engine inside the IDE.
package com.intellij.ide.script;

import org.jetbrains.annotations.NotNull;

public interface IdeScriptEngine {
  Object eval(@NotNull String script) throws IdeScriptException;
}
