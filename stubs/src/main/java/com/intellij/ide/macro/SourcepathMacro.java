// Stand-in for the host platform's SourcepathMacro (a built-in $...$ macro of the Java IDE).
package com.intellij.ide.macro;

import org.jetbrains.annotations.NotNull;

public class SourcepathMacro extends Macro {
  @Override
  public @NotNull String getName() {
    return "Sourcepath";
  }

  @Override
  public @NotNull String getDescription() {
    return "";
  }
}
