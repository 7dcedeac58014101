// Stand-in for the host platform's CompilerContextMakeMacro (a built-in $...$ macro of the Java IDE).
package com.intellij.ide.macro;

import org.jetbrains.annotations.NotNull;

public class CompilerContextMakeMacro extends Macro {
  @Override
  public @NotNull String getName() {
    return "CompilerContextMake";
  }

  @Override
  public @NotNull String getDescription() {
    return "";
  }
}
