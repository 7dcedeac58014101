// Stand-in for the host platform's ShellEnvironmentReader: shell command lines that print their environment, and reading it.
package com.intellij.util;

import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class ShellEnvironmentReader {
  private ShellEnvironmentReader() {
  }

  public static @NotNull ProcessBuilder powerShellCommand(@Nullable Path file, @Nullable List<String> args) {
    String script = (file != null ? "& '" + file + "'" + join(args) + "; " : "") +
                    "Get-ChildItem env: | ForEach-Object { [Console]::Out.Write($_.Name + '=' + $_.Value + [char]0) }";
    return new ProcessBuilder(List.of("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script));
  }

  public static @NotNull ProcessBuilder winShellCommand(@Nullable Path file, @Nullable List<String> args) {
    String script = (file != null ? "call \"" + file + "\"" + join(args) + " && " : "") + "set";
    return new ProcessBuilder(List.of("cmd.exe", "/c", script));
  }

  private static String join(@Nullable List<String> args) {
    return args == null || args.isEmpty() ? "" : " " + String.join(" ", args);
  }

  /** Runs the process and reads NAME=VALUE entries (NUL or newline separated) from its output; the second is the process output. */
  public static @NotNull Pair<Map<String, String>, String> readEnvironment(@NotNull ProcessBuilder builder, long timeoutMs) throws IOException {
    builder.redirectErrorStream(false);
    Process process = builder.start();
    byte[] bytes = process.getInputStream().readAllBytes();
    try {
      if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
        process.destroyForcibly();
        throw new IOException("Timed out reading the environment of " + builder.command());
      }
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
    String output = new String(bytes, StandardCharsets.UTF_8);
    if (process.exitValue() != 0) {
      throw new IOException("Exit code " + process.exitValue() + " from " + builder.command() + ": " + output);
    }
    Map<String, String> env = new HashMap<>();
    List<String> entries = new ArrayList<>(List.of(output.split(output.indexOf('\0') >= 0 ? "\0" : "\r?\n")));
    for (String entry : entries) {
      int eq = entry.indexOf('=', 1);
      if (eq > 0) env.put(entry.substring(0, eq), entry.substring(eq + 1));
    }
    return Pair.create(env, output);
  }
}
