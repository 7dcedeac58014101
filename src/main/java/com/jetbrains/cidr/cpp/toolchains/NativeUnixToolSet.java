package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.openapi.util.SystemInfo;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators;
import com.jetbrains.cidr.toolchains.PathSeparator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * The tools a Unix system has on its PATH (gcc, make, cmake, gdb): LOCAL on this machine, REMOTE on a
 * host reached over SSH.
 */
public final class NativeUnixToolSet extends CPPToolSet {
  public static final NativeUnixToolSet LOCAL = new NativeUnixToolSet(Kind.SYSTEM_UNIX_TOOLSET);
  public static final NativeUnixToolSet REMOTE = new NativeUnixToolSet(Kind.SSH);

  private NativeUnixToolSet(@NotNull Kind kind) {
    super(kind);
  }

  /** A system tool set has no version of its own. */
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

  /** The gdb found on this machine's PATH (for the local tool set), else null. */
  @Override
  public @Nullable File getGDBPath() {
    if (myKind != Kind.SYSTEM_UNIX_TOOLSET) return null;
    String path = System.getenv("PATH");
    if (path == null) return null;
    for (String dir : path.split(File.pathSeparator)) {
      if (dir.isEmpty()) continue;
      File gdb = new File(dir, "gdb");
      if (gdb.isFile() && gdb.canExecute()) return gdb;
    }
    return null;
  }

  /** Bundled LLDB runs only on macOS and Linux hosts; the others run everywhere. */
  @Override
  public boolean supportsDebugger(@NotNull CPPDebugger.Kind debuggerKind) {
    if (debuggerKind == CPPDebugger.Kind.BUNDLED_LLDB) return myKind == Kind.SYSTEM_UNIX_TOOLSET && (SystemInfo.isMac || SystemInfo.isLinux);
    return true;
  }

  @Override
  public @NotNull PathSeparator getPathSeparator() {
    return PathSeparator.UNIX;
  }
}
