/*
 * Extends the tool set with a fixed installation directory and resolves paths relative to it.
 * Files are built under the home without checking that they exist.
 */
package com.jetbrains.cidr.cpp.toolchains;

import java.io.File;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CPPToolSetWithHome extends CPPToolSet {
  @NotNull
  protected final File myHome;

  public CPPToolSetWithHome(@NotNull CPPToolSet.Kind kind, @NotNull File home) {
    super(kind);
    this.myHome = home;
  }

  @NotNull
  public File getHome() {
    return this.myHome;
  }

  @NotNull
  public String getHomePath() {
    return this.myHome.getPath();
  }

  /**
   * A null relative path yields null, and any other path is joined to the home, as in home
   * "C:/mingw" plus "bin/gcc.exe".
   */
  @Contract("null -> null")
  public File getSubFile(@NonNls @Nullable String relativePath) {
    File subFile;
    if (relativePath == null) {
      subFile = null;
    } else {
      subFile = new File(this.myHome, relativePath);
    }

    return subFile;
  }

  @Contract("null -> null")
  public String getSubFilePath(@NonNls @Nullable String relativePath) {
    File subFile = this.getSubFile(relativePath);
    return subFile == null ? null : subFile.getPath();
  }

  /**
   * Prints the kind name and the home joined by "@", so two tool sets of the same kind can be told
   * apart.
   */
  @Override
  public String toString() {
    return this.getName() + "@" + this.getHome();
  }
}
