// Stand-in for the web deployment plug-in's RemoteCredentialsVerifiableHolder: SSH credentials held by a transfer config.
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteCredentialsHolder;
import org.jetbrains.annotations.NotNull;

public class RemoteCredentialsVerifiableHolder extends RemoteCredentialsHolder {
  public void copyFrom(@NotNull RemoteCredentials credentials) {
    setHost(credentials.getHost());
    setPort(credentials.getPort());
    setUserName(credentials.getUserName());
    setPassword(credentials.getPassword());
    setPassphrase(credentials.getPassphrase());
    setAuthType(credentials.getAuthType());
    setPrivateKeyFile(credentials.getPrivateKeyFile());
  }
}
