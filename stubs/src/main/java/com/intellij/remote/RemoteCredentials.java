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

  /** Whether the password is to be kept in the password store (not only in memory). */
  default boolean isStorePassword() {
    return false;
  }

  /** Whether the key passphrase is to be kept in the password store (not only in memory). */
  default boolean isStorePassphrase() {
    return false;
  }
}
