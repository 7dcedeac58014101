// Stand-in for the host platform's SourcepathEntryMacro (a built-in $...$ macro of the Java IDE).
package com.intellij.ide.macro;

import org.jetbrains.annotations.NotNull;

public class SourcepathEntryMacro extends Macro {
  @Override
  public @NotNull String getName() {
    return "SourcepathEntry";
  }

  @Override
  public @NotNull String getDescription() {
    return "";
  }
}
