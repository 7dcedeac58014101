// Stand-in for the host platform's SshRemoteHostIdentificationHasChangedException: the remote host's key differs from the known one.
package com.intellij.ssh;

public class SshRemoteHostIdentificationHasChangedException extends SshException {
  public SshRemoteHostIdentificationHasChangedException(String message) {
    super(message);
  }
}
