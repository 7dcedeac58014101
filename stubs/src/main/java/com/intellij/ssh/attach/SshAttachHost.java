// Stand-in for the host platform's SshAttachHost: the processes of a remote host to attach to (no SSH connection here).
package com.intellij.ssh.attach;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.remote.RemoteCredentials;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public class SshAttachHost implements com.intellij.xdebugger.attach.XAttachHost {
  private final RemoteCredentials myCredentials;

  public SshAttachHost(@NotNull RemoteCredentials credentials) {
    myCredentials = credentials;
  }

  @Override
  public @NotNull List<ProcessInfo> getProcessList() throws ExecutionException {
    return Collections.emptyList();
  }

  public @NotNull RemoteCredentials getCredentials() {
    return myCredentials;
  }
}
