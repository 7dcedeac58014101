package com.jetbrains.cidr;

import java.io.File;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Paths of the user's Apple developer data.
 */
public class OCCorePathManager {
  protected OCCorePathManager() {
  }

  /**
   * A file under the user's Library folder (~/Library).
   */
  @NotNull
  public static File getUserLibrarySubFile(@NotNull @NonNls String relativePath) {
    return new File(new File(System.getProperty("user.home"), "Library"), relativePath);
  }
}
