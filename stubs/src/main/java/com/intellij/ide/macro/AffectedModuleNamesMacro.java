// Stand-in for the host platform's AffectedModuleNamesMacro (a built-in $...$ macro of the Java IDE).
package com.intellij.ide.macro;

import org.jetbrains.annotations.NotNull;

public class AffectedModuleNamesMacro extends Macro {
  @Override
  public @NotNull String getName() {
    return "AffectedModuleNames";
  }

  @Override
  public @NotNull String getDescription() {
    return "";
  }
}
