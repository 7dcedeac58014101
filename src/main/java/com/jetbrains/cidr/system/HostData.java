/*
 * Pairs an SSH config with the id it is stored under as a remote host. Its static helpers move
 * host data between in-memory values, the store reached through RemoteDeploymentHelper, and XML
 * elements. Instances never change: copy and update return new objects that keep the id. Storing
 * data that has no id adds a new host and returns data carrying the new id, while data that
 * already has an id updates the existing entry. XML keeps only the id, so load reads the config
 * back from the store by that id.
 */
package com.jetbrains.cidr.system;

import com.intellij.remote.RemoteCredentials;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;
import com.intellij.ssh.ui.unified.SshUiData;

import java.util.Objects;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds an {@link SshConfig} together with the ID of the remote host it is stored as.
 * The ID is assigned by {@link RemoteDeploymentHelper#addRemoteHost(String, SshConfig)} and is null for unsaved data.
 */
public class HostData {

  /**
   * Null until the data is stored; the static helpers use this to choose between adding and
   * updating a host.
   */
  @Nullable
  private final String myId;
  @NotNull
  private final SshConfig mySshConfig;

  public HostData(@NotNull SshConfig sshConfig) {
    this(null, sshConfig);
  }

  public HostData(@Nullable String id, @NotNull SshConfig sshConfig) {
    myId = id;
    mySshConfig = sshConfig;
  }

  @Nullable
  public String getId() {
    return myId;
  }

  @NotNull
  public SshConfig getSshConfig() {
    return mySshConfig;
  }

  /**
   * Keeps the id but holds a clone of the config, so changes made to the copy's config object do
   * not reach this one.
   */
  public HostData copy() {
    return new HostData(myId, mySshConfig.clone());
  }

  public HostData update(@NotNull SshConfig sshConfig) {
    return new HostData(myId, sshConfig);
  }

  /**
   * Two unsaved instances (both ids null) are equal when their configs are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    HostData host = (HostData)o;
    return Objects.equals(myId, host.myId) &&
           Objects.equals(mySshConfig, host.mySshConfig);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myId, mySshConfig);
  }

  /**
   * With save false nothing is stored and newHostData is returned as given. With save true, a null
   * newHostData deletes the current host and null is returned; otherwise newHostData is stored,
   * which updates or adds depending on whether it has an id.
   */
  public static HostData updateHostData(@Nullable HostData newHostData,
                                        @Nullable HostData curHostData,
                                        @NotNull String hostName,
                                        boolean save) {
    if (save) {
      if (newHostData == null) {
        deleteRemoteHost(curHostData);
      }
      else {
        newHostData = storeHostData(hostName, newHostData);
      }
    }
    return newHostData;
  }

  /**
   * A missing current host, or one not stored yet, makes a new host entry under hostName.
   * Otherwise the config is replaced under the existing id, hostName is not used, and the result
   * keeps that id.
   */
  @NotNull
  public static HostData updateHostData(@Nullable HostData curHostData,
                                        @NotNull SshConfig sshConfig,
                                        @NotNull @NonNls String hostName) {
    if (curHostData == null || curHostData.myId == null) {
      return storeHostData(hostName, sshConfig);
    }
    else {
      RemoteDeploymentHelper.updateRemoteHost(curHostData.myId, sshConfig);
      return curHostData.update(sshConfig);
    }
  }

  @NotNull
  private static HostData storeHostData(@NotNull String hostName, @NotNull HostData hostData) {
    String hostId = hostData.getId();
    SshConfig sshConfig = hostData.getSshConfig();
    if (hostId != null) {
      RemoteDeploymentHelper.updateRemoteHost(hostId, hostName, sshConfig);
      return hostData;
    }
    else {
      return storeHostData(hostName, sshConfig);
    }
  }

  /**
   * Fills a new SSH config from the credentials, registers it with the SSH config manager, and
   * stores the registered config as a new host.
   */
  @NotNull
  public static HostData storeHostData(@NotNull String hostName, @NotNull RemoteCredentials credentials) {
    SshUiData sshUiData = new SshUiData(new SshConfig(true));
    sshUiData.loadFromCredentials(credentials);
    sshUiData = SshConfigManager.getInstance(null).register(sshUiData);

    return storeHostData(hostName, sshUiData.getConfig());
  }

  @NotNull
  public static HostData storeHostData(@NotNull String hostName, @NotNull SshConfig sshConfig) {
    String id = RemoteDeploymentHelper.addRemoteHost(hostName, sshConfig);
    return new HostData(id, sshConfig);
  }

  /**
   * Null data, or data never stored, has no entry to remove, so nothing is done.
   */
  public static void deleteRemoteHost(@Nullable HostData hostData) {
    if (hostData != null) {
      String id = hostData.getId();
      if (id != null) {
        RemoteDeploymentHelper.deleteRemoteHost(id);
      }
    }
  }

  @Nullable
  public static SshConfig getSshConfig(@Nullable HostData hostData) {
    return hostData == null ? null : hostData.getSshConfig();
  }

  @Nullable
  public static String getSshConfigName(@Nullable HostData hostData) {
    SshConfig sshConfig = hostData == null ? null : hostData.getSshConfig();
    return sshConfig != null ? sshConfig.getName() : null;
  }

  @Nullable
  public static String getId(@Nullable HostData hostData) {
    return hostData == null ? null : hostData.getId();
  }

  /**
   * Null when no id is given or no config is stored for the id.
   */
  @Nullable
  public static HostData readHostData(@Nullable String hostId) {
    if (hostId == null) return null;

    SshConfig sshConfig = RemoteDeploymentHelper.getSshConfig(hostId);
    return sshConfig == null ? null : new HostData(hostId, sshConfig);
  }

  /** Stores the host's id in the element (a host not stored yet, or none, leaves it unchanged). */
  public static void save(@NotNull org.jdom.Element element, @Nullable HostData hostData) {
    String id = getId(hostData);
    if (id != null) element.setAttribute("hostId", id);
  }

  /** The host whose id the element holds, with its stored SSH config; null when there is none. */
  @Nullable
  public static HostData load(@NotNull org.jdom.Element element) {
    return readHostData(element.getAttributeValue("hostId"));
  }
}
