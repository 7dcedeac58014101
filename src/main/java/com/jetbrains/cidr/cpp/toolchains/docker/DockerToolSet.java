package com.jetbrains.cidr.cpp.toolchains.docker;

import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.cpp.toolchains.CPPDebugger;
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet;
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators;
import com.jetbrains.cidr.toolchains.PathSeparator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * The tools of a Docker image (gcc, make, cmake, gdb on its PATH), run in a Linux container: Unix paths, no local tool
 * files, and no bundled LLDB (it does not run inside the container).
 */
public final class DockerToolSet extends CPPToolSet {
  public DockerToolSet(@NotNull Kind kind) {
    super(kind);
  }

  /** The image's tool set has no version of its own. */
  @Override
  public @Nullable String readVersion() {
    return "";
  }

  @Override
  public @Nullable ToolVersion readToolVersion() {
    return null;
  }

  @Override
  public String checkVersion(@NotNull String version) {
    return null;
  }

  @Override
  public @NotNull CidrFileSeparators getSupportedFileSeparators() {
    return CidrFileSeparators.UNIX;
  }

  /** The container's gdb is no local file. */
  @Override
  public @Nullable File getGDBPath() {
    return null;
  }

  @Override
  public boolean supportsDebugger(@NotNull CPPDebugger.Kind debuggerKind) {
    return debuggerKind != CPPDebugger.Kind.BUNDLED_LLDB;
  }

  @Override
  public @NotNull PathSeparator getPathSeparator() {
    return PathSeparator.UNIX;
  }
}
