// Stand-in for the host platform's FilePathRelativeToSourcepathMacro (a built-in $...$ macro of the Java IDE).
package com.intellij.ide.macro;

import org.jetbrains.annotations.NotNull;

public class FilePathRelativeToSourcepathMacro extends Macro {
  @Override
  public @NotNull String getName() {
    return "FilePathRelativeToSourcepath";
  }

  @Override
  public @NotNull String getDescription() {
    return "";
  }
}
