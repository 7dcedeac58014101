package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.Version;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.cpp.CPPLog;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import com.jetbrains.cidr.toolchains.CidrExecutableTool;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.regex.Pattern;

/**
 * A GDB executable of a toolchain; also where the GDB that ships with the IDE lies (under its home,
 * in bin/gdb/&lt;os&gt;/bin) and which GDB versions the debugger supports.
 */
public class GDB extends CidrExecutableTool {
  public static final Version MIN_SUPPORTED = new Version(7, 8, -1);
  public static final Version MAX_SUPPORTED = new Version(17, -1, -1);
  /** "GNU gdb (GDB) 13.1" or "GNU gdb (Ubuntu 12.1-0ubuntu1~22.04) 12.1": the last number on the line. */
  private static final Pattern VERSION_PATTERN = Pattern.compile("^GNU gdb.*?\\s(\\d+\\.\\d+(\\.\\d+)?)[^\\s]*\\s*$", Pattern.MULTILINE);

  public static final String EXECUTABLE_NAME = SystemInfo.isWindows ? "gdb.exe" : "gdb";

  private final @Nullable CidrToolEnvironment myEnvironment;

  public GDB(@NotNull File executable, @Nullable CidrToolEnvironment environment) {
    super(executable);
    myEnvironment = environment;
  }

  public static @Nullable File getBundledGDBPath() {
    String home = System.getProperty("idea.home.path");
    if (home == null) return null;
    String os = SystemInfo.isWindows ? "win" : SystemInfo.isMac ? "mac" : "linux";
    return new File(home, "bin/gdb/" + os + "/bin/gdb" + (SystemInfo.isWindows ? ".exe" : ""));
  }

  public static boolean hasBundledGDB() {
    File path = getBundledGDBPath();
    return path != null && path.isFile();
  }

  /** Null when the version is supported, else the message telling why not. */
  public static @Nullable @NlsSafe String checkVersion(@NotNull ToolVersion version) {
    return CPPToolchainsUtil.checkVersion(MIN_SUPPORTED, MAX_SUPPORTED, version);
  }

  /** The first line of gdb --version. */
  @Override
  public @Nullable String readVersion() throws ExecutionException {
    String output = getGdbVersionOutput();
    String first = output == null ? null : extractGdbVersionLine(output);
    CPPLog.logReadVersion("GDB", myExecutable, first);
    return first == null || first.isBlank() ? null : first.trim();
  }

  @Override
  public @Nullable ToolVersion readToolVersion() {
    try {
      String version = readVersion();
      return version == null ? null : ToolVersion.parse(version, VERSION_PATTERN);
    }
    catch (ExecutionException e) {
      return null;
    }
  }

  /** What gdb --version prints; null when it cannot run. */
  protected @Nullable String getGdbVersionOutput() {
    try {
      GeneralCommandLine commandLine = new GeneralCommandLine(myExecutable.getPath(), "--version");
      ProcessOutput output = myEnvironment != null ? myEnvironment.getHostMachine().runProcess(commandLine, null, 10000)
                                                   : com.jetbrains.cidr.system.LocalHost.INSTANCE.runProcess(commandLine, null, 10000);
      return output.getStdout();
    }
    catch (ExecutionException e) {
      return null;
    }
  }

  /** The line of the version output that names the version: the first one. */
  protected @Nullable String extractGdbVersionLine(@NotNull String stdout) {
    return stdout.lines().findFirst().orElse(null);
  }
}
