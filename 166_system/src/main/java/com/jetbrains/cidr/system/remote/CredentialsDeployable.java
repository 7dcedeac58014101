/*
 * Turns remote connection credentials into a deployment server entry. The constructor starts from
 * an empty server config. Given non-null credentials, it sets SFTP access, host, port, auth type
 * and key file, and builds a login pair. resetCredentials repeats this on the same server object.
 * The other setters change the server's name, id and project scope.
 */
package com.jetbrains.cidr.system.remote;

import com.intellij.credentialStore.Credentials;
import com.intellij.remote.RemoteCredentials;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.ServerDeployableWithTempCredentials;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CredentialsDeployable extends ServerDeployableWithTempCredentials {
  public CredentialsDeployable(@Nullable RemoteCredentials data) {
    super(new WebServerConfig());

    if (data != null) {
      initFrom(data);
    }
  }

  /**
   * Writes into the existing config in place, so a later call replaces the earlier host, port, key
   * file and secret.
   */
  private void initFrom(final @NotNull RemoteCredentials data) {
    myServer.getFileTransferConfig().setAccessType(AccessType.SFTP);
    myServer.getFileTransferConfig().setHost(data.getHost());
    myServer.getFileTransferConfig().setLiteralPort(data.getLiteralPort());
    myServer.getFileTransferConfig().setAnonymous(false);

    myServer.getFileTransferConfig().setAuthType(data.getAuthType());
    myServer.getFileTransferConfig().setPrivateKeyFile(data.getPrivateKeyFile());

    myCredentials = createCredentials(data);
  }

  @NotNull
  public static Credentials createCredentials(@NotNull RemoteCredentials data) {
    // The secret depends on the auth type: the password for PASSWORD, the key passphrase for
    // KEY_PAIR, and null for any other type.
    switch (data.getAuthType()) {
      case PASSWORD:
        return new Credentials(data.getUserName(), data.getPassword());
      case KEY_PAIR:
        return new Credentials(data.getUserName(), data.getPassphrase());
      default:
        return new Credentials(data.getUserName(), (String)null);
    }
  }

  @Override
  public String toString() {
    // Masks the credentials, showing only whether they are null or present.
    return "CredentialsDeployable{" +
           "myServer.name=" + myServer.getName() +
           "myServer.id=" + myServer.getId() +
           ", myCredentials=" + (myCredentials == null? "null" : "***:***") +
           '}';
  }

  public void setName(String name) {
    myServer.setName(name);
  }

  public void setId(String id) {
    myServer.setId(id);
  }

  public void resetCredentials(@NotNull RemoteCredentials credentials) {
    initFrom(credentials);
  }

  public void setIsProjectLevel(boolean isProjectLevel) {
    myServer.setIsProjectLevel(isProjectLevel);
  }
}
