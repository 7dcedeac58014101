// Stand-in for the remote SDK plug-in's SshTerminalCachingRunner: the SSH connection behind a terminal tab.
package com.jetbrains.plugins.remotesdk.console;

import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkException;
import org.jetbrains.annotations.NotNull;

import java.nio.charset.Charset;

public class SshTerminalCachingRunner {
  private final Project myProject;
  private final RemoteCredentials myCredentials;
  private final Charset myCharset;
  private boolean myConnected;

  public SshTerminalCachingRunner(@NotNull Project project, @NotNull RemoteCredentials credentials, @NotNull Charset charset) {
    myProject = project;
    myCredentials = credentials;
    myCharset = charset;
  }

  /** No SSH session is opened here: a host without a name is refused, any other is taken as connected. */
  public void connect() throws RemoteSdkException {
    if (myCredentials.getHost() == null || myCredentials.getHost().isEmpty()) {
      throw new RemoteSdkException("No host to connect to");
    }
    myConnected = true;
  }

}
