// Stand-in for the host platform's WSLDistribution: one installed Windows Subsystem for Linux distribution, by its id.
package com.intellij.execution.wsl;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessOutput;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WSLDistribution {
  private final String myMsId;

  public WSLDistribution(@NotNull String msId) {
    myMsId = msId;
  }

  public @NotNull String getMsId() {
    return myMsId;
  }

  /** Runs the command in the distribution (wsl.exe -d ID -- COMMAND) and waits at most the timeout, in milliseconds. */
  public @NotNull ProcessOutput executeOnWsl(int timeoutMs, @NotNull String @NotNull ... command) throws ExecutionException {
    List<String> cl = new ArrayList<>(List.of("wsl.exe", "-d", myMsId, "--"));
    cl.addAll(List.of(command));
    try {
      Process process = new ProcessBuilder(cl).redirectErrorStream(false).start();
      process.getOutputStream().close();
      String stdout = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
        process.destroy();
        return new ProcessOutput(stdout, "", -1, true, false);
      }
      String stderr = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
      return new ProcessOutput(stdout, stderr, process.exitValue(), false, false);
    }
    catch (IOException e) {
      throw new ExecutionException(e);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ExecutionException(e);
    }
  }

  @Override
  public String toString() {
    return myMsId;
  }

  /** Where the Windows drives are mounted inside the distribution. */
  public @NotNull String getMntRoot() {
    return "/mnt/";
  }

  /** The command line run inside the distribution: wsl.exe -d ID -- EXE PARAMETERS. */
  public @NotNull com.intellij.execution.configurations.GeneralCommandLine patchCommandLine(
    @NotNull com.intellij.execution.configurations.GeneralCommandLine commandLine,
    @org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project,
    @NotNull WSLCommandLineOptions options) {
    List<String> cl = new ArrayList<>(List.of("wsl.exe", "-d", myMsId, "--", commandLine.getExePath()));
    cl.addAll(commandLine.getParametersList().getList());
    return new com.intellij.execution.configurations.GeneralCommandLine(cl);
  }
}
