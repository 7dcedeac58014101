package com.jetbrains.cidr.system;

import com.intellij.execution.CommandLineUtil;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.execution.CidrRunProcessUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads environment variables the way a login shell would see them on a host, and computes what a
 * sourced file changes.
 */
public final class CidrEnvironmentUtil {

  private static final Logger LOG = Logger.getInstance(CidrEnvironmentUtil.class);

  private static final String fallbackShellAdvancedSetting = "cidr.util.fallback.shell";

  public static final int PATH_CACHE_SIZE = 10_000;

  /**
   * @param file initialization file
   * @param parentEnvironment parent environment to use for executing the commands
   * @return a map of environment variables changes
   * @see CidrEnvironmentUtil#readLinuxEnvironmentFromFile(String, HostMachine, String, String, Map)
   *
   */
  public static @NotNull Map<String, String> readLinuxEnvironmentFromFile(
    @NotNull String file, @NotNull HostMachine host, @NotNull Map<String, String> parentEnvironment)
    throws IOException, ExecutionException {
    return readLinuxEnvironmentFromFile(file, host, null, null, parentEnvironment);
  }

  /**
   * Reads Linux environment changes by sourcing a shell initialization file.
   * Runs {@code env} twice in a login shell started from {@code interpreterPath}: once after sourcing {@code file}
   * and once without it, and returns their difference.
   * <BR>To figure out whether {@code env} supports {@code -0} for the environment separated by '\0' characters,
   * runs {@code env -0} and checks the results.
   *
   * @param file initialization file
   * @param parentEnvironment parent environment to use for executing the commands
   * @param interpreterPath path to shell to execute the commands, obtained from {@code host} if {@code null} is passed
   * @param envPath path to env utility, "env" if {@code null} is passed
   * @return a map of environment variables changes
   */
  public static @NotNull Map<String, String> readLinuxEnvironmentFromFile(
    @NotNull String file,
    @NotNull HostMachine host,
    @Nullable String interpreterPath,
    @Nullable String envPath,
    @NotNull Map<String, String> parentEnvironment)
    throws IOException, ExecutionException {

    // The -0 probe runs first because both the SHELL lookup and the parsing of every env listing
    // depend on which separator is used.
    String envCommand = envPath == null ? "env" : envPath;
    boolean envSupportsNullFlag = testEnvForNullFlag(host, envCommand);
    if (interpreterPath == null) {
      interpreterPath = getShellPath(host, envCommand, envSupportsNullFlag);
      if (interpreterPath == null) {
        LOG.warn("SHELL is not found in environment, falling back to advanced setting " + fallbackShellAdvancedSetting);
        interpreterPath = AdvancedSettings.getString(fallbackShellAdvancedSetting);
      }
    }

    StringBuilder envCommandStringBuilder = new StringBuilder(CommandLineUtil.posixQuote(envCommand));
    if (envSupportsNullFlag) {
      envCommandStringBuilder.append(" -0");
    }

    // Output of the sourced file goes to /dev/null so it cannot mix with the env listing. With &&,
    // env runs only if sourcing succeeds; otherwise the shell exits non-zero and
    // runCommandAndParseEnv throws.
    String sourceCommandString =
      ". " + CommandLineUtil.posixQuote(file) +
      " 1>/dev/null" +
      " && " + envCommandStringBuilder;
    // Both runs use the same login shell and parent environment, so their difference comes only
    // from the file.
    GeneralCommandLine readShellEnvCommand = new GeneralCommandLine(interpreterPath, "-l", "-c", envCommandStringBuilder.toString());
    readShellEnvCommand.withEnvironment(parentEnvironment);
    GeneralCommandLine readShellEnvWithFileCommand = new GeneralCommandLine(interpreterPath, "-l", "-c", sourceCommandString);
    readShellEnvWithFileCommand.withEnvironment(parentEnvironment);

    Map<String, String> shellEnv = runCommandAndParseEnv(readShellEnvCommand, host, envSupportsNullFlag);
    Map<String, String> shellEnvWithFile = runCommandAndParseEnv(readShellEnvWithFileCommand, host, envSupportsNullFlag);
    return subtractEnvironments(shellEnvWithFile, shellEnv);
  }

  private static @Nullable String getShellPath(HostMachine host, String envCommand, boolean envSupportsNullFlag)
    throws ExecutionException, IOException {
    GeneralCommandLine envCmd = new GeneralCommandLine().withExePath(envCommand);
    if (envSupportsNullFlag) {
      envCmd.addParameter("-0");
    }
    Map<String, String> initialEnv = runCommandAndParseEnv(envCmd, host, envSupportsNullFlag);
    // Returns null when SHELL is absent, which makes the caller fall back to the advanced setting.
    return initialEnv.getOrDefault("SHELL", null);
  }

  /**
   * Any failure to run env -0, or a non-zero exit, means newline-separated output is assumed.
   */
  private static boolean testEnvForNullFlag(HostMachine host, String envPath) {
    GeneralCommandLine envTestCmd = new GeneralCommandLine(envPath, "-0");
    CidrLogService.LOG.debug("testEnvForNullFlag: going to execute command", envTestCmd);
    try {
      ProcessOutput output = host.runProcess(envTestCmd, HostUtilKt.getReadEnvironmentFileTimeoutMs());
      return output.checkSuccess(CidrLogService.LOG);
    }
    catch (ExecutionException e) {
      return false;
    }
  }

  private static @NotNull Map<String, String> runCommandAndParseEnv(
    GeneralCommandLine shellSourceCmd, HostMachine host, boolean envSupportsNullFlag)
    throws ExecutionException, IOException {
    CidrLogService.LOG.debug("runCommandAndParseEnv: going to execute command", shellSourceCmd);
    ProcessOutput sourceOutput = host.runProcess(
      shellSourceCmd.withEnvironment("LC_ALL", "C.UTF-8"), CidrRunProcessUtil.getProgressIndicator(),
      HostUtilKt.getReadEnvironmentFileTimeoutMs());
    if (!sourceOutput.checkSuccess(CidrLogService.LOG)) {
      throw new IOException(sourceOutput.getStderr());
    }
    // With newline separation, a value containing newlines is split. Continuation lines without
    // '=' are dropped, and those with one become extra entries.
    return new HashMap<>() {{
      Arrays.stream(sourceOutput.getStdout().split(envSupportsNullFlag ? "\0" : "\n")).forEach(str -> {
        int index = str.indexOf("=");
        // Splits at the first '=', so "A=b=c" gives A -> "b=c". Lines with no '=' or starting with
        // '=' are skipped. A repeated name keeps its last value.
        if (index > 0) {
          put(str.substring(0, index), str.substring(index + 1));
        }
      });
    }};
  }

  /**
   * Keeps entries of sourcedEnv that are new or have a different value. For example, original
   * {A=1, B=2} and sourced {A=1, B=3, C=4} give {B=3, C=4}. Variables the file unset are not
   * reported, and neither input map is modified.
   */
  public static @NotNull Map<String, String> subtractEnvironments(
    @NotNull Map<String, String> sourcedEnv,
    @NotNull Map<String, String> originalEnv) {
    HashMap<String, String> result = new HashMap<>(sourcedEnv);
    originalEnv.forEach((k, v) -> {
      if (result.containsKey(k) && Objects.equals(v, result.get(k))) {
        result.remove(k);
      }
    });
    return result;
  }
}
