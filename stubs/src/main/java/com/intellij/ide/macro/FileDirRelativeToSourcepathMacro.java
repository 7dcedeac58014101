// Stand-in for the host platform's FileDirRelativeToSourcepathMacro (a built-in $...$ macro of the Java IDE).
package com.intellij.ide.macro;

import org.jetbrains.annotations.NotNull;

public class FileDirRelativeToSourcepathMacro extends Macro {
  @Override
  public @NotNull String getName() {
    return "FileDirRelativeToSourcepath";
  }

  @Override
  public @NotNull String getDescription() {
    return "";
  }
}
