/*
 * Builds a CMake command line from CMakeRunnerStep.Parameters and runs it to completion.
 * createCommandLine only assembles the command. runCMake then prepares it for the toolchain
 * environment, starts it, hands the handler to the parameters' listener, waits for the process to
 * end, and raises an exception on cancellation or on a non-zero exit. So a CMakeOutput is only
 * returned for a run that exited with code 0.
 */
package com.jetbrains.cidr.cpp.cmake;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.jetbrains.cidr.cpp.CLionCMakeBundle;
import com.jetbrains.cidr.cpp.toolchains.CMakeExecutableTool;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import org.jetbrains.annotations.NotNull;

/**
 * Runs the CMake executable of a toolchain to generate a build directory from a project directory.
 */
public final class CMakeRunner {
  private CMakeRunner() {
  }

  /** Told of the CMake process once it has started, e.g. to show its output in a console. */
  @FunctionalInterface
  public interface Listener {
    /**
     * Called before runCMake starts waiting, so the listener can attach to the handler while the
     * process runs.
     */
    void processStarted(@NotNull ProcessHandler handler);
  }

  /** The exit code and the text of a finished CMake run. */
  public static final class CMakeOutput {
    /**
     * This is also present in myOutput, and runCMake only ever stores 0 here.
     */
    private final int myExitCode;
    private final @NotNull ProcessOutput myOutput;

    public CMakeOutput(int exitCode, @NotNull ProcessOutput output) {
      myExitCode = exitCode;
      myOutput = output;
    }

    public int getExitCode() {
      return myExitCode;
    }

    public @NotNull ProcessOutput getOutput() {
      return myOutput;
    }
  }

  public static @NotNull GeneralCommandLine createCommandLine(@NotNull CMakeRunnerStep.Parameters parameters) throws CMakeException {
    CPPEnvironment environment = parameters.getEnvironment();
    CMakeExecutableTool cmake = environment.getCMake();
    // An environment with no CMake is reported before any command is built.
    if (cmake == null) {
      throw new CMakeException(CLionCMakeBundle.message("cmake.executable.not.found"));
    }
    GeneralCommandLine commandLine = new GeneralCommandLine(cmake.getExecutable().getPath());
    // User arguments come before the directory arguments. For example,
    // ["-DCMAKE_BUILD_TYPE=Debug"] gives: cmake -DCMAKE_BUILD_TYPE=Debug -S <project> -B <output>.
    commandLine.addParameters(parameters.getParameters());
    if (parameters.isUseSBSyntax()) {
      commandLine.addParameters("-S", parameters.getProjectDir().toString(), "-B", parameters.getOutputDir().toString());
    }
    else {
      // The older form: CMake runs in the build directory with the source directory as its last argument.
      commandLine.addParameter(parameters.getProjectDir().toString());
    }
    // This is set in both forms, and the older form relies on it because it names no build
    // directory.
    commandLine.withWorkingDirectory(parameters.getOutputDir());
    // CONSOLE passes on the parent environment, while NONE starts from an empty one. In both cases
    // the additional variables are applied on top.
    commandLine.withParentEnvironmentType(parameters.isPassSystemEnvironment()
                                          ? GeneralCommandLine.ParentEnvironmentType.CONSOLE
                                          : GeneralCommandLine.ParentEnvironmentType.NONE);
    commandLine.withEnvironment(parameters.getAdditionalEnvironment());
    return commandLine;
  }

  public static @NotNull CMakeOutput runCMake(@NotNull CMakeRunnerStep.Parameters parameters) throws CMakeException {
    GeneralCommandLine commandLine = createCommandLine(parameters);
    CapturingProcessHandler handler;
    try {
      // prepare may rewrite the command line for the toolchain's environment, so it has to run
      // after the command is built and before the process exists.
      parameters.getEnvironment().prepare(commandLine, CidrToolEnvironment.PrepareFor.BUILD);
      handler = new CapturingProcessHandler(commandLine);
    }
    catch (ExecutionException e) {
      // A failure in either prepare or process start becomes a CMakeException that keeps the cause
      // and its message.
      throw new CMakeException(CLionCMakeBundle.message("cmake.cannot.start", e.getMessage()), e);
    }
    parameters.getListener().processStarted(handler);
    // Blocks until CMake exits, collecting both stdout and stderr.
    ProcessOutput output = handler.runProcess();
    if (output.isCancelled()) {
      // Cancellation is raised as the platform's unchecked cancellation exception, not as a CMake
      // failure.
      throw new ProcessCanceledException();
    }
    if (output.getExitCode() != 0) {
      // The message carries the exit code and CMake's stderr with surrounding blank lines and
      // spaces removed.
      throw new CMakeException(CLionCMakeBundle.message("cmake.exited.with.code", output.getExitCode(), output.getStderr().trim()));
    }
    return new CMakeOutput(output.getExitCode(), output);
  }
}
