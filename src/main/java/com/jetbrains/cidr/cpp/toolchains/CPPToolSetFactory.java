/*
 * Maps a toolset kind to a concrete CPPToolSet. One overload handles kinds that need no location:
 * static local and remote Unix instances, or a Docker toolset. The other builds one from a path or
 * name string. Any kind an overload does not handle throws RuntimeException.
 */
package com.jetbrains.cidr.cpp.toolchains;

import com.jetbrains.cidr.cpp.toolchains.docker.DockerHelper;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class CPPToolSetFactory {
  @NotNull
  public static CPPToolSet create(CPPToolSet.Kind kind) {
    CPPToolSet result;
    switch (kind) {
      case SYSTEM_UNIX_TOOLSET:
        result = NativeUnixToolSet.LOCAL;
        break;
      case SSH:
        result = NativeUnixToolSet.REMOTE;
        break;
      case DOCKER:
        result = DockerHelper.getInstance().createDockerToolSet(kind);
        break;
      default:
        throw new RuntimeException("Add creation support for " + kind);
    }

    return result;
  }

  @NotNull
  public static CPPToolSet create(CPPToolSet.Kind kind, @NotNull String toolSet) {
    CPPToolSet result;
    switch (kind) {
      case MINGW:
        result = new MinGW(new File(toolSet));
        break;
      case CYGWIN:
        result = new Cygwin(new File(toolSet));
        break;
      case MSVC:
        result = new MSVC(new File(toolSet));
        break;
      case WSL:
        // WSL gets the raw string, while the other kinds here wrap it in a File.
        result = new WSL(toolSet);
        break;
      // SYSTEM_UNIX_TOOLSET takes no location string, so this overload rejects it and callers must
      // use the single-argument create.
      case SYSTEM_UNIX_TOOLSET:
      default:
        throw new RuntimeException("Add creation support for " + kind);
    }

    return result;
  }
}
