// Stand-in for the web deployment plug-in's IgnoreOverwritingStrategy: whether a newer target file may be overwritten.
package com.jetbrains.plugins.webDeployment;

public interface IgnoreOverwritingStrategy {
  boolean mayOverwrite(String targetPath);
}
