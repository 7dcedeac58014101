// Stand-in for the host platform's SshUiData: an SSH configuration as edited in the UI.
package com.intellij.ssh.ui.unified;

import com.intellij.remote.RemoteCredentials;
import com.intellij.ssh.config.unified.SshConfig;
import org.jetbrains.annotations.NotNull;

public class SshUiData {
  private final @NotNull SshConfig myConfig;

  public SshUiData(@NotNull SshConfig config) {
    myConfig = config;
  }

  public @NotNull SshConfig getConfig() {
    return myConfig;
  }

  public void loadFromCredentials(@NotNull RemoteCredentials credentials) {
    myConfig.setHost(credentials.getHost());
    myConfig.setPort(credentials.getPort());
    myConfig.setUsername(credentials.getUserName());
  }

  public @NotNull RemoteCredentials copyToCredentials() {
    return myConfig.copyToCredentials();
  }
}
