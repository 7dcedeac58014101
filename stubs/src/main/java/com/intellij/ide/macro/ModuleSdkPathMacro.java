// Stand-in for the host platform's ModuleSdkPathMacro (a built-in $...$ macro of the Java IDE).
package com.intellij.ide.macro;

import org.jetbrains.annotations.NotNull;

public class ModuleSdkPathMacro extends Macro {
  @Override
  public @NotNull String getName() {
    return "ModuleSdkPath";
  }

  @Override
  public @NotNull String getDescription() {
    return "";
  }
}
