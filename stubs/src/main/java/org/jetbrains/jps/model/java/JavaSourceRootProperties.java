// Stand-in for the build model's JavaSourceRootProperties: the package prefix of a Java source root and whether it
// holds generated sources.
package org.jetbrains.jps.model.java;

import org.jetbrains.annotations.NotNull;

public class JavaSourceRootProperties {
  private final String myPackagePrefix;
  private final boolean myForGeneratedSources;

  public JavaSourceRootProperties(@NotNull String packagePrefix, boolean forGeneratedSources) {
    myPackagePrefix = packagePrefix;
    myForGeneratedSources = forGeneratedSources;
  }

  public @NotNull String getPackagePrefix() {
    return myPackagePrefix;
  }

  public boolean isForGeneratedSources() {
    return myForGeneratedSources;
  }
}
