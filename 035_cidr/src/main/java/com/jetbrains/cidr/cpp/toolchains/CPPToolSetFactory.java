/*
 * Maps a tool set kind to an instance. Kinds that need no home path get a shared NativeUnixToolSet
 * constant, and home-based kinds get a new object built on the given directory.
 */
package com.jetbrains.cidr.cpp.toolchains;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class CPPToolSetFactory {
  @NotNull
  public static CPPToolSet create(CPPToolSet.Kind kind) {
    // Only SYSTEM_UNIX_TOOLSET and REMOTE are handled, and each call returns the same shared
    // instance; any other kind throws RuntimeException.
    switch (kind) {
      case SYSTEM_UNIX_TOOLSET:
        final NativeUnixToolSet localUnixToolSet = NativeUnixToolSet.LOCAL;
        return localUnixToolSet;
      case REMOTE:
        final NativeUnixToolSet remoteUnixToolSet = NativeUnixToolSet.REMOTE;
        return remoteUnixToolSet;
      default:
        throw new RuntimeException("Add creation support for " + kind);
    }
  }

  @NotNull
  public static CPPToolSet create(CPPToolSet.Kind kind, @NotNull File home) {
    // Each call builds a new tool set. SYSTEM_UNIX_TOOLSET and REMOTE are rejected here with
    // RuntimeException.
    switch (kind) {
      case MSVC:
        return new MSVC(home);
      case MINGW:
        return new MinGW(home);
      case CYGWIN:
        return new Cygwin(home);
      case WSL:
        return new WSL(home);
      default:
        throw new RuntimeException("Add creation support for " + kind);
    }
  }
}
