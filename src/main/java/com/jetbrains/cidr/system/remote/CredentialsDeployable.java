/*
 * Turns remote host credentials into a web-deployment server entry that connects over SFTP and
 * carries a matching login secret. A constructor or resetCredentials call fills the inherited
 * server config and the temporary credentials. Callers can then set the name, id and project-level
 * flag directly on that server config.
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
  @NotNull
  public static Credentials createCredentials(@NotNull RemoteCredentials data) {
    // The secret depends on the auth type: a password login stores the password, a key-pair login
    // stores the key passphrase, and any other type stores the user name with a null secret.
    switch (data.getAuthType()) {
      case PASSWORD: {
        final Credentials cre = new Credentials(data.getUserName(), data.getPassword());
        return cre;
      }
      case KEY_PAIR: {
        final Credentials cre = new Credentials(data.getUserName(), data.getPassphrase());
        return cre;
      }
      default: {
        final Credentials cre = new Credentials(data.getUserName(), (String)null);
        return cre;
      }
    }
  }

  public CredentialsDeployable(@Nullable RemoteCredentials data) {
    super(new WebServerConfig());
    // When data is null, the server keeps the blank WebServerConfig built above and no credentials
    // are assigned.
    if (data != null) {
      initFrom(data);
    }
  }

  private void initFrom(@NotNull RemoteCredentials data) {
    // SFTP is always chosen and anonymous access turned off, whatever protocol the source
    // credentials came from.
    myServer.getFileTransferConfig().setAccessType(AccessType.SFTP);
    myServer.getFileTransferConfig().setHost(data.getHost());
    myServer.getFileTransferConfig().setLiteralPort(data.getLiteralPort());
    myServer.getFileTransferConfig().setAnonymous(false);
    myServer.getFileTransferConfig().setAuthType(data.getAuthType());
    myServer.getFileTransferConfig().setPrivateKeyFile(data.getPrivateKeyFile());
    // Each call replaces any earlier credentials object rather than merging with it.
    myCredentials = createCredentials(data);
  }

  @Override
  public String toString() {
    // The credentials are printed only as a fixed mask, or as null, so secrets never reach logs
    // through this string.
    return "CredentialsDeployable{myServer.name=" + this.myServer.getName() + "myServer.id=" + this.myServer.getId() + ", myCredentials=" + (myCredentials == null ? "null" : "***:***") + '}';
  }

  public void setName(String name) {
    myServer.setName(name);
  }

  public void setId(String id) {
    myServer.setId(id);
  }

  /**
   * Re-runs initFrom, which overwrites host, port, auth type, key file and credentials but leaves
   * the name, id and project-level flag already set.
   */
  public void resetCredentials(@NotNull RemoteCredentials credentials) {
    this.initFrom(credentials);
  }

  public void setIsProjectLevel(boolean isProjectLevel) {
    myServer.setIsProjectLevel(isProjectLevel);
  }
}
