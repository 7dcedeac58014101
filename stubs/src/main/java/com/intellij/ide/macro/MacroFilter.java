// Stand-in for the host platform's MacroFilter (extension point com.intellij.macroFilter): decides which macros are offered.
package com.intellij.ide.macro;

public abstract class MacroFilter {
  public abstract boolean accept(Macro macro);
}
