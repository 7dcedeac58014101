package com.jetbrains.cidr;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where the native helper libraries the product loads lie; the path is set once the library is found.
 */
public final class CidrNativeLibraryPaths {
  public static final NativeLibraryPath libObjCHelper = new NativeLibraryPath("ObjCHelper");

  private CidrNativeLibraryPaths() {
  }

  public static final class NativeLibraryPath {
    private final String myName;
    private volatile String myPath;

    public NativeLibraryPath(@NotNull String name) {
      myName = name;
    }

    public @NotNull String getName() {
      return myName;
    }

    public @Nullable String getPath() {
      return myPath;
    }

    public void setPath(@Nullable String path) {
      myPath = path;
    }
  }
}
