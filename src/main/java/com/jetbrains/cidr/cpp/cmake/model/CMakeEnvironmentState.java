package com.jetbrains.cidr.cpp.cmake.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a profile's generation depended on outside the project: the compilers CMake found, and for the Xcode generator
 * the macOS SDK root and the developer directory xcode-select pointed to. A later check compares these with the
 * machine to tell when the profile should be reloaded.
 */
public final class CMakeEnvironmentState implements Serializable {
  private final @NotNull List<String> myCompilers;
  private final boolean myXcode;
  private final @Nullable String myOsxRoot;
  private final @Nullable String myXcodeSelectPath;

  private CMakeEnvironmentState(@NotNull List<String> compilers, boolean xcode, @Nullable String osxRoot, @Nullable String xcodeSelectPath) {
    myCompilers = compilers;
    myXcode = xcode;
    myOsxRoot = osxRoot;
    myXcodeSelectPath = xcodeSelectPath;
  }

  public @NotNull List<String> getCompilers() { return myCompilers; }

  public boolean isXcode() { return myXcode; }

  public @Nullable String getOsxRoot() { return myOsxRoot; }

  public @Nullable String getXcodeSelectPath() { return myXcodeSelectPath; }

  /** Collects the state while a generation result is read. */
  public static final class Builder {
    private final List<String> myCompilers = new ArrayList<>();
    private boolean myXcode;
    private @Nullable String myOsxRoot;
    private @Nullable String myXcodeSelectPath;

    public @NotNull Builder withCompiler(@NotNull String path) {
      myCompilers.add(path);
      return this;
    }

    public @NotNull Builder withOsxRoot(@NotNull String osxRoot) {
      myOsxRoot = osxRoot;
      return this;
    }

    /** Marks an Xcode generation, with the developer directory xcode-select gave then (null when it gave none). */
    public @NotNull Builder withXcode(@Nullable String xcodeSelectPath) {
      myXcode = true;
      myXcodeSelectPath = xcodeSelectPath;
      return this;
    }

    public @NotNull CMakeEnvironmentState build() {
      return new CMakeEnvironmentState(List.copyOf(myCompilers), myXcode, myOsxRoot, myXcodeSelectPath);
    }
  }
}
