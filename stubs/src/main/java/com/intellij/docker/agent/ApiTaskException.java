// Stand-in for the host Docker plugin's ApiTaskException: a Docker request that failed, such as run options that do not parse.
package com.intellij.docker.agent;

import org.jetbrains.annotations.NotNull;

public class ApiTaskException extends Exception {
  public ApiTaskException(@NotNull String message) {
    super(message);
  }
}
