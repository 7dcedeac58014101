package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Helpers for remote hosts: their log, and commands run on them.
 */
public final class RemoteHostUtil {
  public static final Logger LOG = Logger.getInstance("#com.jetbrains.cidr.system.remote");

  /** Milliseconds a short command on a remote host may take. */
  public static final int DEFAULT_COMMAND_TIMEOUT = 30_000;

  private RemoteHostUtil() {
  }

  /** The shell of a remote Unix host or container, which runs a command given as a string (with -c). */
  public static @NotNull String remoteShell() {
    return "/bin/sh";
  }

  /**
   * What each of the paths (symlinks) points to, one level down, as readlink -f prints it: one
   * line per path that resolves.
   */
  public static String @NotNull [] resolveSymlink(@NotNull HostMachine host, @NotNull List<String> paths) throws ExecutionException {
    if (paths.isEmpty()) return new String[0];
    GeneralCommandLine cl = new GeneralCommandLine("readlink", "-f");
    cl.addParameters(paths);
    ProcessOutput output = host.runProcess(cl, DEFAULT_COMMAND_TIMEOUT);
    return output.getStdoutLines().stream().filter(line -> !line.isBlank()).toArray(String[]::new);
  }

  /** What the path (a symlink) points to, as readlink -f prints it; the path itself when it does not resolve. */
  public static @NotNull String resolveSymlink(@NotNull HostMachine host, @NotNull String path) throws java.io.IOException {
    try {
      String[] resolved = resolveSymlink(host, List.of(path));
      return resolved.length == 1 ? resolved[0] : path;
    }
    catch (ExecutionException e) {
      throw e.toIOException();
    }
  }
}
