/*
 * Starts processes and handles paths on the machine the IDE runs on. createProcessBuilder starts
 * the command line itself and wraps the process in a handler; the builder's colored flag picks the
 * handler class. The path methods give local paths back unchanged, canonical or absolute. Process
 * control goes through Java's ProcessHandle API, and signals go through the kill command. The
 * nested handlers keep the builder's Parameters, so later code can read how a process was started.
 */
package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.AnsiEscapeDecoder;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.KillableProcessHandler;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.openapi.util.Key;
import com.jetbrains.cidr.NamedPipe;
import com.jetbrains.cidr.toolchains.OSType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import com.intellij.util.system.OS;

/**
 * The machine the IDE runs on: processes start here, and paths are local paths.
 */
public class LocalHost implements HostMachine {
  /**
   * A shared instance; the constructor is protected, so subclasses can still be made.
   */
  public static final LocalHost INSTANCE = new LocalHost();

  protected LocalHost() {
  }

  @Override
  public boolean isRemote() {
    return false;
  }

  @Override
  public boolean hasRemoteFS() {
    return false;
  }

  @SuppressWarnings("removal")
  @Override
  public @NotNull OSType getOSType() {
    return OSType.getCurrent();
  }

  @Override
  public @NotNull CidrProcessBuilder createProcessBuilder() {
    return new CidrProcessBuilder() {
      @Override
      protected @NotNull BaseProcessHandler<?> build(@NotNull GeneralCommandLine commandLine, @NotNull Parameters parameters) throws ExecutionException {
        // If the process cannot start, createProcess throws ExecutionException, which goes on to
        // the caller. Only isColored() picks the handler class here.
        Process process = commandLine.createProcess();
        return parameters.isColored() ? new ParameterizedColoredProcessHandler(process, commandLine, parameters)
                                      : new ParameterizedOSProcessHandler(process, commandLine, parameters);
      }
    };
  }

  @Override
  public void destroyProcess(@NotNull BaseProcessHandler<?> processHandler) {
    processHandler.destroyProcess();
  }

  @Override
  public void killProcessTree(@NotNull BaseProcessHandler<?> processHandler) {
    Process process = processHandler.getProcess();
    // The descendants are collected and forcibly destroyed first, then the process itself.
    process.descendants().forEach(ProcessHandle::destroyForcibly);
    process.destroyForcibly();
  }

  @Override
  public @NotNull List<ProcessInfo> getProcessList() {
    List<ProcessInfo> result = new ArrayList<>();
    ProcessHandle.allProcesses().forEach(handle -> {
      // When the OS reports no command, the command becomes "". The command line then falls back
      // to the command, and the name is the last element of the command's path.
      String command = handle.info().command().orElse("");
      String commandLine = handle.info().commandLine().orElse(command);
      result.add(new ProcessInfo((int)handle.pid(), commandLine, new File(command).getName()));
    });
    return result;
  }

  @Override
  public int sendSignal(int pid, @NotNull String signalName) {
    // Windows gives -1 at once. Elsewhere, signal "TERM" for pid 42 runs "kill -TERM 42" and
    // returns kill's exit code. The result is -1 if kill does not finish within 10 seconds or
    // cannot be started.
    if (getOSType() == OSType.WIN) return -1;
    try {
      Process kill = new ProcessBuilder("kill", "-" + signalName, String.valueOf(pid)).start();
      return kill.waitFor(10, TimeUnit.SECONDS) ? kill.exitValue() : -1;
    }
    catch (IOException e) {
      return -1;
    }
    catch (InterruptedException e) {
      // Sets the interrupt flag again, so callers up the stack still see the interruption.
      Thread.currentThread().interrupt();
      return -1;
    }
  }

  @Override
  public @NotNull Path getPath(@NotNull String first, @NotNull String @NotNull ... more) {
    return Path.of(first, more);
  }

  @Override
  public @NotNull String @NotNull [] toCanonicalPath(@NotNull List<String> paths, boolean replaceVars) {
    String[] result = new String[paths.size()];
    for (int i = 0; i < result.length; i++) {
      String path = paths.get(i);
      // Only a leading "~" is replaced. For example, "~/src" becomes the user.home property
      // followed by "/src".
      if (replaceVars && path.startsWith("~")) path = System.getProperty("user.home") + path.substring(1);
      try {
        result[i] = new File(path).getCanonicalPath();
      }
      catch (IOException e) {
        // When the canonical path cannot be worked out, the absolute path is used. Either way, the
        // result has one entry for each input, in the same order.
        result[i] = new File(path).getAbsolutePath();
      }
    }
    return result;
  }

  @Override
  public @NotNull Path getTempDirectory() {
    return Path.of(System.getProperty("java.io.tmpdir"));
  }

  @Override
  public @NotNull Path createTempDirectory(@NotNull String prefix, @Nullable String suffix) throws IOException {
    // The suffix is joined onto the prefix to make the name prefix, and the folder is created in
    // the default temporary location.
    return Files.createTempDirectory(prefix + (suffix == null ? "" : suffix));
  }

  @Override
  public @NotNull NamedPipe openNamedPipe() throws ExecutionException {
    // The local host offers no named pipes, so this always throws.
    throw new ExecutionException("Named pipes are not available on the local host");
  }

  @Override
  public @NotNull File resolvePath(@NotNull Path remotePath) {
    return remotePath.toFile();
  }

  @Override
  public @NotNull File resolvePath(@NotNull File config) {
    return config;
  }

  @Override
  public @NotNull List<String> resolveAndCache(@NotNull List<String> paths) {
    // The result is an unmodifiable copy of the paths, left unresolved.
    return List.copyOf(paths);
  }

  @Override
  public @NotNull String getHostId() {
    // The same id every time, since there is only ever one local machine.
    return "localhost";
  }

  /** The handler of a process started for a builder's parameters, whether its output is plain, colored or captured. */
  public static class ParameterizedOSProcessHandler extends KillableProcessHandler {
    /**
     * Kept so that code holding the handler can see how the process was asked to run.
     */
    private final @NotNull CidrProcessBuilder.Parameters myParameters;

    public ParameterizedOSProcessHandler(@NotNull Process process, @NotNull GeneralCommandLine commandLine,
                                         @NotNull CidrProcessBuilder.Parameters parameters) {
      super(process, commandLine.getCommandLineString());
      myParameters = parameters;
    }

    public @NotNull CidrProcessBuilder.Parameters getParameters() {
      return myParameters;
    }
  }

  /** The handler of a process whose output is coloured: its ANSI escape sequences are decoded, and the text between them goes on. */
  public static final class ParameterizedColoredProcessHandler extends ParameterizedOSProcessHandler {
    private final AnsiEscapeDecoder myDecoder = new AnsiEscapeDecoder();

    public ParameterizedColoredProcessHandler(@NotNull Process process, @NotNull GeneralCommandLine commandLine,
                                              @NotNull CidrProcessBuilder.Parameters parameters) {
      super(process, commandLine, parameters);
    }

    @Override
    public void notifyTextAvailable(@NotNull String text, @NotNull Key<?> outputType) {
      // The decoder splits the text at ANSI escape sequences. Each piece of text goes on with the
      // attributes key the escapes set, so listeners never receive the escape codes.
      myDecoder.escapeText(text, outputType, (chunk, attributes) -> super.notifyTextAvailable(chunk, attributes));
    }
  }

  public static final class ParameterizedCapturingProcessHandler extends ParameterizedOSProcessHandler {
    public ParameterizedCapturingProcessHandler(@NotNull Process process, @NotNull GeneralCommandLine commandLine,
                                                @NotNull CidrProcessBuilder.Parameters parameters) {
      super(process, commandLine, parameters);
    }
  }

  /** The handler of a process whose output is a terminal's (a PTY), passed on as it comes. */
  public static final class TerminalEmulatorOSProcessHandler extends KillableProcessHandler {
    /**
     * Unlike the handlers above, this one keeps no builder Parameters.
     */
    public TerminalEmulatorOSProcessHandler(@NotNull Process process, @NotNull GeneralCommandLine commandLine) {
      super(process, commandLine.getCommandLineString());
    }
  }

}
