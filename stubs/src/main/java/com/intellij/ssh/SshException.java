// Stand-in for the host platform's SshException: a failure of an SSH connection or command.
package com.intellij.ssh;

public class SshException extends RuntimeException {
  public SshException(String message) {
    super(message);
  }

  public SshException(String message, Throwable cause) {
    super(message, cause);
  }
}
