package com.jetbrains.cidr;

import com.intellij.openapi.application.PathManager;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import java.io.File;

/**
 * Where the helper binaries and scripts shipped with the plugin lie: the "bin" folder of the
 * installation, or of the source tree when running from sources.
 */
public class OCPathManagerCustomization {
  private static final OCPathManagerCustomization INSTANCE = new OCPathManagerCustomization();

  @NotNull
  public static OCPathManagerCustomization getInstance() {
    return INSTANCE;
  }

  @NotNull
  public File getBinFile(@NotNull @NonNls String relativePath) {
    return new File(new File(PathManager.getHomePath(), "bin"), relativePath);
  }

  @NotNull
  public File getBinFileFromSources(@NotNull @NonNls String relativePath) {
    return new File(new File(new File(PathManager.getHomePath(), "bin"), "mac"), relativePath);
  }
}
