package com.jetbrains.cidr.system;

import com.intellij.execution.CommandLineUtil;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.intellij.util.containers.CollectionFactory;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.execution.CidrRunProcessUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads environment variables after sourcing a given file
 *
 */
public final class CidrEnvironmentUtil {
  public static final int PATH_CACHE_SIZE = 10000;

  private static final Logger LOG = Logger.getInstance(CidrEnvironmentUtil.class);

  // Advanced setting holding the shell used when SHELL is missing from the environment
  private static final String fallbackShellAdvancedSetting = "cidr.util.fallback.shell";
    
  
  private static final String ENV = "env";

  /**
   * Parses a file as if it were sourced in linux shell and returns the resulting environment variables
   *
   * @param file     a file path to be sourced
   * @param host     a host where the file resides
   * @param interpreterPath
   *                 an optional interpreter path to be used to source the file
   * @param envPath
   *                 an optional env path to be used to source the file
   * @param parentEnvironment
   *                 an environment inherited by the interpreter
   * @return a set of environment variables with values
   */
  @NotNull
  public static Map<String, String> readLinuxEnvironmentFromFile(@NotNull String file,
                                                                 @NotNull HostMachine host,
                                                                 @Nullable String interpreterPath,
                                                                 @Nullable String envPath,
                                                                 @NotNull Map<String, String> parentEnvironment)
    throws IOException, ExecutionException {
    // Delegates with no arguments for the sourced file.
    return readLinuxEnvironmentFromFile(file, host, interpreterPath, envPath, parentEnvironment, List.of());
  }

  /**
   * Parses a file as if it were sourced in linux shell and returns the resulting environment variables
   *
   * @param file     a file path to be sourced
   * @param host     a host where the file resides
   * @param interpreterPath
   *                 an optional interpreter path to be used to source the file
   * @param envPath
   *                 an optional env path to be used to source the file
   * @param parentEnvironment
   *                 an environment inherited by the interpreter
   * @param args     an arguments list passed to sourced file
   * @return a set of environment variables with values
   */
  @NotNull
  public static Map<String, String> readLinuxEnvironmentFromFile(@NotNull String file,
                                                                 @NotNull HostMachine host,
                                                                 @Nullable String interpreterPath,
                                                                 @Nullable String envPath,
                                                                 @NotNull Map<String, String> parentEnvironment,
                                                                 @NotNull List<String> args)
    throws IOException, ExecutionException {
    // Delegates with no output processor.
    return readLinuxEnvironmentFromFile(file, host, interpreterPath, envPath, parentEnvironment, args, null);
  }

  /**
   * Parses a file as if it were sourced in linux shell and returns the resulting environment variables
   *
   * @param file     a file path to be sourced
   * @param host     a host where the file resides
   * @param interpreterPath
   *                 an optional interpreter path to be used to source the file
   * @param envPath
   *                 an optional env path to be used to source the file
   * @param parentEnvironment
   *                 an environment inherited by the interpreter
   * @param args     an arguments list passed to sourced file
   * @param outputProcessor an environment output processor
   * @return a set of environment variables with values
   */
  @NotNull
  public static Map<String, String> readLinuxEnvironmentFromFile(@NotNull String file,
                                                                 @NotNull HostMachine host,
                                                                 @Nullable String interpreterPath,
                                                                 @Nullable String envPath,
                                                                 @NotNull Map<String, String> parentEnvironment,
                                                                 @NotNull List<String> args,
                                                                 @Nullable EnvironmentOutputProcessor outputProcessor)
    throws IOException, ExecutionException {

    String envCommand = envPath != null ? envPath : ENV;
    // The same -0 decision drives both the commands built here and how their output is split.
    boolean envSupportsNullFlag = testEnvForNullFlag(host, envCommand);

    if (interpreterPath == null) {
      // The interpreter defaults to the SHELL value reported by a plain env run on the host.
      interpreterPath = getShellPath(host, envCommand, envSupportsNullFlag);
    }

    StringBuilder envCommandStringBuilder = new StringBuilder(CommandLineUtil.posixQuote(envCommand));
    if (envSupportsNullFlag) {
      // With -0, entries are NUL-separated, so values containing newlines parse as one entry.
      envCommandStringBuilder.append(" -0");
    }

    // Source the file with its stdout sent to stderr, then print the resulting environment
    StringBuilder sourceCommandBuilder = new StringBuilder(". ").append(CommandLineUtil.posixQuote(file));
    for (String arg : args) {
      sourceCommandBuilder.append(' ').append(CommandLineUtil.posixQuote(arg));
    }
    // The sourced file's stdout goes to stderr so stdout holds nothing but the env listing. With
    // && the listing is printed only if sourcing succeeded.
    sourceCommandBuilder.append(" 1>&2 && ").append(envCommandStringBuilder);

    String sourceCommandString = sourceCommandBuilder.toString();
    // This baseline run uses the same interpreter, login flag and parent environment as the
    // sourcing run, so subtracting it leaves only what sourcing changed.
    GeneralCommandLine readShellEnvCommand =
      new GeneralCommandLine(interpreterPath, "-l", "-c",
                             envCommandStringBuilder.toString()).withEnvironment(parentEnvironment);
    
    GeneralCommandLine readShellEnvWithFileCommand = new GeneralCommandLine(
        interpreterPath, "-l", "-c",
        sourceCommandString).withEnvironment(parentEnvironment);

    // The baseline passes no output processor, so the processor sees only the sourcing run's
    // stderr.
    Map<String, String> shellEnv = runCommandAndParseEnv(readShellEnvCommand, host, envSupportsNullFlag, null);
    Map<String, String> shellEnvWithFile = runCommandAndParseEnv(readShellEnvWithFileCommand, host, envSupportsNullFlag, outputProcessor);
    // Only variables the sourced file added or changed survive. Ones it unset are not reported,
    // and names are compared case-insensitively.
    return subtractEnvironments(shellEnvWithFile, shellEnv, false);
  }

  @NotNull
  public static String getShellPath(HostMachine host) throws ExecutionException, IOException {
    boolean envSupportsNullFlag = testEnvForNullFlag(host, ENV);
    return getShellPath(host, ENV, envSupportsNullFlag);
  }
    
  @NotNull
  private static String getShellPath(HostMachine host, String envCommand, boolean envSupportsNullFlag)
    throws ExecutionException, IOException {
    // This runs the env binary directly, with no shell, so it reports the environment the host
    // process starts with.
    final GeneralCommandLine envCmd = new GeneralCommandLine().withExePath(envCommand);

    if (envSupportsNullFlag) {
      envCmd.addParameter("-0");
    }

    Map<String, String> initialEnv = runCommandAndParseEnv(envCmd, host, envSupportsNullFlag, null);

    // No SHELL entry falls back to the advanced setting's value.
    String shellPath = initialEnv.getOrDefault("SHELL", null);
    if (shellPath == null) {
      LOG.warn("SHELL is not found in environment, falling back to advanced setting " + fallbackShellAdvancedSetting);
      return AdvancedSettings.getString(fallbackShellAdvancedSetting);
    } else return shellPath;
  }


  /**
   * Returns true only if running the env command with -0 exits successfully. Any launch failure
   * counts as unsupported.
   */
  private static boolean testEnvForNullFlag(HostMachine host, String envPath) {
    GeneralCommandLine envTestCmd = new GeneralCommandLine(envPath, "-0");
    CidrLogService.LOG.debug("testEnvForNullFlag: going to execute command", envTestCmd);
    try {
      ProcessOutput output = host.runProcess(envTestCmd, HostUtilKt.getReadEnvironmentFileTimeoutMs());
      return output.checkSuccess(CidrLogService.LOG);
    } catch (ExecutionException e) {
      // The env command could not be run, so output is parsed line by line.
      return false;
    }
  }

  private static Map<String, String> runCommandAndParseEnv(GeneralCommandLine shellSourceCmd,
                                                           HostMachine host,
                                                           boolean envSupportsNullFlag,

                                                           @Nullable EnvironmentOutputProcessor outputProcessor)
    throws ExecutionException, IOException {
    CidrLogService.LOG.debug("runCommandAndParseEnv: going to execute command", shellSourceCmd);
    // LC_ALL is forced for every run, overriding any value from the parent environment.
    ProcessOutput sourceOutput =
      host.runProcess(shellSourceCmd.withEnvironment("LC_ALL", "C.UTF-8"), CidrRunProcessUtil.getProgressIndicator(), HostUtilKt.getReadEnvironmentFileTimeoutMs());
    // A non-zero exit, such as a failing sourced file, surfaces as an IOException carrying stderr.
    if (!sourceOutput.checkSuccess(CidrLogService.LOG)) {
      throw new IOException(sourceOutput.getStderr());
    }
    if (outputProcessor != null) {
      // Stderr here also carries the sourced file's redirected stdout.
      outputProcessor.processOutput(sourceOutput.getStderr());
    }

    return new HashMap<>() {{
      Arrays.stream(sourceOutput.getStdout().split(envSupportsNullFlag ? "\0" : "\n"))
        .forEach(string -> {
          // Splits at the first '=', so "A=b=c" gives key "A" and value "b=c".
          int index = string.indexOf("=");
          // Entries with no '=', or starting with '=', are skipped. A repeated name keeps its last
          // value.
          if (index > 0) {
            put(string.substring(0, index), string.substring(index + 1));
          }
        });
      }};
  }

  /**
   * Calculates difference between two environments
   *
   * @param sourcedEnv the first environment variables
   * @param originalEnv the second environment variables
   * @param caseSensitive
   *                  determines name maps's case sensitivity. {@code false} value does not mean that lower case is used internally.
   * @return difference between sourcedEnv and originalEnv
   */
  @NotNull
  public static Map<String, String> subtractEnvironments(@NotNull Map<String, String> sourcedEnv,
                                                         @NotNull Map<String, String> originalEnv,
                                                         boolean caseSensitive) {
    Map<String, String> result;
    if (caseSensitive) {
      result = new HashMap<>(sourcedEnv);
    }
    else {
      // With case-insensitive keys, names in sourcedEnv that differ only by case collapse to one
      // entry.
      result = CollectionFactory.createCaseInsensitiveStringMap(sourcedEnv);
    }

    originalEnv.forEach((key, value) -> {
      // A variable is dropped only when the name and the exact value both match. Names present
      // only in originalEnv are ignored.
      if (result.containsKey(key) && Objects.equals(value, result.get(key))) {
        result.remove(key);
      }
    });

    return result;
  }
}
