package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators;
import com.jetbrains.cidr.system.LocalHost;
import com.jetbrains.cidr.toolchains.CidrToolsUtil;
import com.jetbrains.cidr.toolchains.PathSeparator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * The tools of a Windows Subsystem for Linux distribution, named by the toolchain's tool set path;
 * they run through wsl.exe with Unix paths.
 */
public class WSL extends CPPToolSetWithHome {
  private final @NotNull String myDistributionName;

  public WSL(@NotNull String distributionName) {
    super(Kind.WSL, new File(distributionName));
    myDistributionName = distributionName;
  }

  public @NotNull String getDistributionName() {
    return myDistributionName;
  }

  /** Makes the toolchain a WSL toolchain of the named distribution (the test toolchain set up from -Dcpp.test.wsl.name). */
  public static void initTestWSLToolchain(@NotNull CPPToolchains.Toolchain toolchain, @NotNull String distributionName) {
    toolchain.setToolSetKind(Kind.WSL);
    toolchain.setToolSetPath(distributionName);
  }

  /** The kernel release the distribution reports (uname -r); null when wsl.exe cannot run it. */
  @Override
  public @Nullable String readVersion() {
    try {
      GeneralCommandLine cl = new GeneralCommandLine("wsl.exe", "-d", myDistributionName, "--", "uname", "-r");
      ProcessOutput output = LocalHost.INSTANCE.runProcess(cl, CidrToolsUtil.DEFAULT_COMMAND_TIMEOUT);
      String version = output.getStdout().trim();
      return output.getExitCode() == 0 && !version.isEmpty() ? version : null;
    }
    catch (ExecutionException e) {
      return null;
    }
  }

  @Override
  public @Nullable ToolVersion readToolVersion() {
    String version = readVersion();
    return version == null ? null : ToolVersion.parse(version, CPPToolchainsUtil.VERSION_PATTERN);
  }

  @Override
  public String checkVersion(@NotNull String version) {
    return null;
  }

  @Override
  public @NotNull CidrFileSeparators getSupportedFileSeparators() {
    return CidrFileSeparators.UNIX;
  }

  /** The distribution's gdb, as it sees it. */
  @Override
  public @Nullable File getGDBPath() {
    return new File("/usr/bin/gdb");
  }

  @Override
  public boolean supportsDebugger(@NotNull CPPDebugger.Kind debuggerKind) {
    return debuggerKind == CPPDebugger.Kind.CUSTOM_GDB || debuggerKind == CPPDebugger.Kind.BUNDLED_GDB ||
           debuggerKind == CPPDebugger.Kind.CUSTOM_DEBUGGER;
  }

  @Override
  public @NotNull PathSeparator getPathSeparator() {
    return PathSeparator.UNIX;
  }

  /** The distribution the tools run in. */
  public @NotNull com.intellij.execution.wsl.WSLDistribution getWslDistribution() {
    return new com.intellij.execution.wsl.WSLDistribution(myDistributionName);
  }

  /** The distribution the WSL host machine runs the tools in. */
  public @NotNull com.intellij.execution.wsl.WSLDistribution getDelegate() {
    return getWslDistribution();
  }

  /** The distributions installed on this machine (wsl.exe --list --quiet); none off Windows or when wsl.exe fails. */
  public static @NotNull java.util.List<String> getDistributions() {
    if (com.intellij.util.system.OS.CURRENT != com.intellij.util.system.OS.Windows) return java.util.List.of();
    try {
      GeneralCommandLine cl = new GeneralCommandLine("wsl.exe", "--list", "--quiet").withCharset(java.nio.charset.StandardCharsets.UTF_16LE);
      ProcessOutput output = LocalHost.INSTANCE.runProcess(cl, 10000);
      if (output.getExitCode() != 0) return java.util.List.of();
      return output.getStdoutLines().stream().map(String::trim).filter(line -> !line.isEmpty()).toList();
    }
    catch (ExecutionException e) {
      return java.util.List.of();
    }
  }
}
