// Stand-in for the host platform's RemoteCredentials: how to reach a remote host.
package com.intellij.remote;

public interface RemoteCredentials {
  String getHost();

  int getPort();

  String getUserName();

  String getLiteralPort();

  String getPassword();

  String getPassphrase();

  AuthType getAuthType();

  String getPrivateKeyFile();
}
