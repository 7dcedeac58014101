// Stand-in for the host platform's EnvReader: runs a shell that sources a file and reads the environment it leaves.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public class EnvReader {
  private final int myTimeoutMs;

  public EnvReader(int timeoutMs) {
    myTimeoutMs = timeoutMs;
  }

  /** Runs /bin/sh with the parent environment, sourcing the file when given, and reads `env -0`. */
  public @NotNull Map<String, String> readShellEnv(@Nullable Path file, @Nullable Map<String, String> parentEnvironment) throws IOException {
    String script = (file != null ? ". '" + file.toString().replace("'", "'\\''") + "' && " : "") + "env -0";
    ProcessBuilder builder = new ProcessBuilder(List.of("/bin/sh", "-c", script));
    if (parentEnvironment != null) {
      builder.environment().clear();
      builder.environment().putAll(parentEnvironment);
    }
    return ShellEnvironmentReader.readEnvironment(builder, myTimeoutMs).getFirst();
  }
}
