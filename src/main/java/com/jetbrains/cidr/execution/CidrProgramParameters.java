package com.jetbrains.cidr.execution;

import com.intellij.execution.configurations.SimpleProgramParameters;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * The parameters of a program started by a C/C++ run configuration: besides arguments, working directory and
 * environment, the file its input comes from, whether it runs elevated and an environment file to load.
 */
public class CidrProgramParameters extends SimpleProgramParameters {
  private @Nullable String myRedirectInputPath;
  private boolean myElevated;
  private @Nullable String myEnvironmentFile;

  public @Nullable String getRedirectInputPath() {
    return myRedirectInputPath;
  }

  public void setRedirectInputPath(@Nullable String redirectInputPath) {
    myRedirectInputPath = redirectInputPath;
  }

  public boolean isElevated() {
    return myElevated;
  }

  public void setElevated(boolean elevated) {
    myElevated = elevated;
  }

  public @Nullable String getEnvironmentFile() {
    return myEnvironmentFile;
  }

  public void setEnvironmentFile(@Nullable String environmentFile) {
    myEnvironmentFile = environmentFile;
  }

  /** The file of a path, or null for a null or blank path. */
  public static @Nullable File pathToFile(@Nullable String path) {
    return path == null || path.isBlank() ? null : new File(path);
  }
}
