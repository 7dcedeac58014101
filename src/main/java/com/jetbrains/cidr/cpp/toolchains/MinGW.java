/*
 * Finds MinGW installations in a fixed list of Windows directories and describes one of them as a
 * tool set. A directory counts as an installation only when bin\gcc.exe exists in it. The version
 * comes from running that gcc with -dumpversion, waiting at most 30 seconds. readToolVersion
 * parses that text, and gdb is reported only when its file exists.
 */
package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.Version;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.cpp.CPPLog;
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators;
import com.jetbrains.cidr.toolchains.PathSeparator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A MinGW installation: gcc, g++, make and gdb in its bin directory.
 */
public class MinGW extends CPPToolSetWithHome {
  /**
   * The directories are checked in this order, so the processor sees them in this order.
   */
  private static final List<String> KNOWN_HOMES = List.of("C:\\MinGW", "C:\\mingw64", "C:\\msys64\\mingw64", "C:\\msys64\\ucrt64",
                                                          "C:\\msys64\\clang64", "C:\\msys32\\mingw32");

  public MinGW(@NotNull File home) {
    super(Kind.MINGW, home);
  }

  /** The MinGW that ships with the IDE, under its home. */
  public static @NotNull Path getBundledPath() {
    // Falls back to the current directory when idea.home.path is not set.
    return Path.of(System.getProperty("idea.home.path", "."), "bin", "mingw");
  }

  /** Offers each known installation directory that holds a gcc to the processor, until it says stop. */
  public static void processMinGWInstallations(@NotNull InstallationProcessor processor) {
    if (!SystemInfo.isWindows) return;
    for (String home : KNOWN_HOMES) {
      File dir = new File(home);
      // The processor is called only for directories that contain gcc.exe. Its false answer ends
      // the whole scan.
      if (new File(dir, "bin\\gcc.exe").isFile() && !processor.process(dir, true)) return;
    }
  }

  public @NotNull File getGCC() {
    return new File(myHome, "bin" + File.separator + "gcc" + myKind.getDefaultExecutableExtension());
  }

  @Override
  public @Nullable String readVersion() {
    return readGccVersion(getGCC());
  }

  @Override
  public @Nullable ToolVersion readToolVersion() {
    String version = readVersion();
    // A null version, or text that gives no number, makes the result null.
    Version number = version == null ? null : Version.parseVersion(version);
    return number == null ? null : new ToolVersion(number, version);
  }

  @Override
  public String checkVersion(@NotNull String version) {
    return null;
  }

  @Override
  public @NotNull CidrFileSeparators getSupportedFileSeparators() {
    return CidrFileSeparators.WINDOWS_UNIX;
  }

  @Override
  public @Nullable File getGDBPath() {
    File gdb = new File(myHome, "bin" + File.separator + "gdb" + myKind.getDefaultExecutableExtension());
    return gdb.isFile() ? gdb : null;
  }

  @Override
  public boolean supportsDebugger(@NotNull CPPDebugger.Kind debuggerKind) {
    // Every debugger kind except the bundled LLDB is accepted.
    return debuggerKind != CPPDebugger.Kind.BUNDLED_LLDB;
  }

  @Override
  public @NotNull PathSeparator getPathSeparator() {
    return PathSeparator.WINDOWS;
  }

  /** Runs gcc -dumpversion and gives its first line; null when gcc is missing or fails. */
  static @Nullable String readGccVersion(@NotNull File gcc) {
    if (!gcc.isFile()) return null;
    try {
      Process process = new GeneralCommandLine(gcc.getPath(), "-dumpversion").withRedirectErrorStream(true).createProcess();
      String line;
      // Only the first line of output is read, before waiting for the process to finish.
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        line = reader.readLine();
      }
      // A gcc still running after 30 seconds is destroyed, and no version is given.
      if (!process.waitFor(30, TimeUnit.SECONDS)) {
        process.destroy();
        return null;
      }
      // The line is logged even when gcc exited with an error.
      CPPLog.logReadVersion("gcc", gcc, line);
      // A non-zero exit or empty output gives null. Otherwise surrounding whitespace is trimmed,
      // so " 12.2.0 " becomes "12.2.0".
      return process.exitValue() == 0 && line != null ? line.trim() : null;
    }
    catch (ExecutionException | IOException e) {
      return null;
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag so that callers can still see the interruption.
      Thread.currentThread().interrupt();
      return null;
    }
  }
}
