// Stand-in for the host platform's SshUiData: an SSH configuration as edited in the UI.
package com.intellij.ssh.ui.unified;

import com.intellij.remote.RemoteCredentials;
import com.intellij.ssh.config.unified.SshConfig;
import org.jetbrains.annotations.NotNull;

public class SshUiData implements RemoteCredentials {
  private final @NotNull SshConfig myConfig;

  public SshUiData(@NotNull SshConfig config) {
    myConfig = config;
  }

  public @NotNull SshConfig getConfig() {
    return myConfig;
  }

  /**
   * Only the host, port and user name are taken over here; the platform's SshUiData also keeps a
   * password and passphrase beside the configuration.
   */
  public void loadFromCredentials(@NotNull RemoteCredentials credentials) {
    myConfig.setHost(credentials.getHost());
    myConfig.setPort(credentials.getPort());
    myConfig.setUsername(credentials.getUserName());
  }

  public @NotNull RemoteCredentials copyToCredentials() {
    return myConfig.copyToCredentials();
  }

  // The configuration read as credentials (callers cast an SshUiData to RemoteCredentials).
  @Override public String getHost() { return copyToCredentials().getHost(); }
  @Override public int getPort() { return copyToCredentials().getPort(); }
  @Override public String getUserName() { return copyToCredentials().getUserName(); }
  @Override public String getLiteralPort() { return copyToCredentials().getLiteralPort(); }
  @Override public String getPassword() { return copyToCredentials().getPassword(); }
  @Override public String getPassphrase() { return copyToCredentials().getPassphrase(); }
  @Override public com.intellij.remote.AuthType getAuthType() { return copyToCredentials().getAuthType(); }
  @Override public String getPrivateKeyFile() { return copyToCredentials().getPrivateKeyFile(); }
}
