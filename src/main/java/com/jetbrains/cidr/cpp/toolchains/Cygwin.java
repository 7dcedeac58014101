/*
 * Describes a Cygwin tool set under its home directory, taking tools from bin and accepting both
 * Windows and Unix separators. processCygwinInstallations probes a fixed list of directories for
 * bin\bash.exe. readToolVersion parses the gcc version text that readVersion gets through
 * MinGW.readGccVersion.
 */
package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.Version;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators;
import com.jetbrains.cidr.toolchains.PathSeparator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.List;

/**
 * A Cygwin installation: its tools in bin, run with Unix paths under the Cygwin root.
 */
public class Cygwin extends CPPToolSetWithHome {
  /**
   * Probed in this order, so the 64-bit directory is offered first.
   */
  private static final List<String> KNOWN_HOMES = List.of("C:\\cygwin64", "C:\\cygwin");

  public Cygwin(@NotNull File home) {
    super(Kind.CYGWIN, home);
  }

  /** Offers each known installation directory that holds a Cygwin bash to the processor, until it says stop. */
  public static void processCygwinInstallations(@NotNull InstallationProcessor processor) {
    if (!SystemInfo.isWindows) return;
    for (String home : KNOWN_HOMES) {
      File dir = new File(home);
      // A false from the processor ends the scan; directories without bin\bash.exe are skipped
      // silently.
      if (new File(dir, "bin\\bash.exe").isFile() && !processor.process(dir, true)) return;
    }
  }

  @Override
  public @Nullable String readVersion() {
    return MinGW.readGccVersion(new File(myHome, "bin" + File.separator + "gcc" + (SystemInfo.isWindows ? ".exe" : "")));
  }

  @Override
  public @Nullable ToolVersion readToolVersion() {
    String version = readVersion();
    // No text, or text that Version.parseVersion cannot read, gives a null ToolVersion.
    Version number = version == null ? null : Version.parseVersion(version);
    return number == null ? null : new ToolVersion(number, version);
  }

  @Override
  public String checkVersion(@NotNull String version) {
    // Null means no warning, so every version is accepted.
    return null;
  }

  @Override
  public @NotNull CidrFileSeparators getSupportedFileSeparators() {
    return CidrFileSeparators.WINDOWS_UNIX;
  }

  @Override
  public @Nullable File getGDBPath() {
    File gdb = new File(myHome, "bin" + File.separator + "gdb" + (SystemInfo.isWindows ? ".exe" : ""));
    // Null when bin has no gdb. CPPEnvironment.getGDB then returns null for the bundled-GDB choice
    // unless it uses the bundled GDB instead.
    return gdb.isFile() ? gdb : null;
  }

  @Override
  public boolean supportsDebugger(@NotNull CPPDebugger.Kind debuggerKind) {
    return debuggerKind == CPPDebugger.Kind.CUSTOM_GDB || debuggerKind == CPPDebugger.Kind.BUNDLED_GDB;
  }

  @Override
  public @NotNull PathSeparator getPathSeparator() {
    return PathSeparator.WINDOWS;
  }
}
