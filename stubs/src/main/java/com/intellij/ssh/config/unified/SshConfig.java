// Stand-in for the host platform's SshConfig: one stored SSH connection configuration.
package com.intellij.ssh.config.unified;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;
import java.util.UUID;

public class SshConfig implements Cloneable {
  private String myId;
  private String myHost;
  private int myPort = 22;
  private String myUsername;
  private final boolean myProjectLevel;

  public SshConfig(boolean generateId) {
    myId = generateId ? UUID.randomUUID().toString() : null;
    myProjectLevel = false;
  }

  public @Nullable String getId() {
    return myId;
  }

  public void setId(@Nullable String id) {
    myId = id;
  }

  public String getHost() {
    return myHost;
  }

  public void setHost(String host) {
    myHost = host;
  }

  public int getPort() {
    return myPort;
  }

  public void setPort(int port) {
    myPort = port;
  }

  public String getUsername() {
    return myUsername;
  }

  public void setUsername(String username) {
    myUsername = username;
  }

  /** user@host:port */
  public @NotNull String getName() {
    return (myUsername == null ? "" : myUsername + "@") + (myHost == null ? "" : myHost) + ":" + myPort;
  }

  public @NotNull String getPresentableFullName() {
    return getName();
  }

  @Override
  public SshConfig clone() {
    try {
      return (SshConfig)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SshConfig that)) return false;
    return myPort == that.myPort && myProjectLevel == that.myProjectLevel && Objects.equals(myId, that.myId) &&
           Objects.equals(myHost, that.myHost) && Objects.equals(myUsername, that.myUsername);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myId, myHost, myPort, myUsername);
  }

  /**
   * Only the host, port and user name go into the credentials here; the platform's SshConfig also
   * carries its authentication settings over.
   */
  public @NotNull com.intellij.remote.RemoteCredentials copyToCredentials() {
    return new com.intellij.remote.RemoteCredentialsHolder(myHost, myPort, myUsername);
  }

  /** The id the settings keep this configuration under (empty for an unsaved one). */
  public @NotNull String createPresentableId() {
    return myId == null ? "" : myId;
  }
}
