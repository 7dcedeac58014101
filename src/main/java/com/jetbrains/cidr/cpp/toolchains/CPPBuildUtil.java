package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.registry.Registry;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Command lines of build tools run in a toolchain's environment.
 */
public final class CPPBuildUtil {
  private CPPBuildUtil() {
  }

  /**
   * The tool with its parameters, run in the working directory (when given), with the additional
   * variables over the environment; without passParentEnvironment the tool sees only the additional
   * variables.
   */
  public static @NotNull GeneralCommandLine buildCommandLine(@NotNull CPPEnvironment environment,
                                                             @NotNull String executable,
                                                             @Nullable Path workingDir,
                                                             @NotNull List<String> parameters,
                                                             boolean passParentEnvironment,
                                                             @NotNull Map<String, String> additionalEnvironment,
                                                             boolean usePty) {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.setExePath(executable);
    commandLine.addParameters(parameters);
    if (workingDir != null) commandLine.withWorkingDirectory(workingDir);
    if (!passParentEnvironment) {
      commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.NONE);
    }
    commandLine.getEnvironment().putAll(additionalEnvironment);
    if (usePty) {
      // A terminal makes tools print colours; tell them what it can show.
      commandLine.getEnvironment().putIfAbsent("TERM", "xterm-256color");
    }
    return commandLine;
  }

  /** Variables every build gets: messages in English, so that the output parsers understand them. */
  public static void setAdditionalBuildEnvironment(@NotNull GeneralCommandLine commandLine) {
    commandLine.getEnvironment().put("LC_MESSAGES", "C");
    commandLine.getEnvironment().putIfAbsent("CLICOLOR_FORCE", "1");
  }

  /** Builds run in a pseudo-terminal on Unix hosts, unless turned off in the registry. */
  public static boolean usePty(@NotNull CPPEnvironment environment) {
    return !SystemInfo.isWindows && !environment.isCygwin() && Registry.is("clion.build.use.pty", false);
  }
}
