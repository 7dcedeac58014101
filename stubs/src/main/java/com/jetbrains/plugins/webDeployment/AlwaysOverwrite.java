// Stand-in for the web deployment plug-in's AlwaysOverwrite: overwrites every target file.
package com.jetbrains.plugins.webDeployment;

public final class AlwaysOverwrite implements IgnoreOverwritingStrategy {
  public static final AlwaysOverwrite INSTANCE = new AlwaysOverwrite();

  @Override
  public boolean mayOverwrite(String targetPath) {
    return true;
  }
}
