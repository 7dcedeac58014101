// Stand-in for the host platform's ServerRuntimeException: a failure talking to a remote server.
package com.intellij.remoteServer.util;

import org.jetbrains.annotations.NotNull;

public class ServerRuntimeException extends Exception {
  public ServerRuntimeException(@NotNull String message) {
    super(message);
  }

  public ServerRuntimeException(@NotNull Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
