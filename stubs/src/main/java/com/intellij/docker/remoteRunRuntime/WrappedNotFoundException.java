// Stand-in for the host Docker plugin's WrappedNotFoundException: a path or object the daemon does not have.
package com.intellij.docker.remoteRunRuntime;

import org.jetbrains.annotations.NotNull;

public class WrappedNotFoundException extends RuntimeException {
  public WrappedNotFoundException(@NotNull String message) {
    super(message);
  }
}
