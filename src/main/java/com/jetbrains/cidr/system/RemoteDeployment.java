/*
 * Declares the remote-deployment operations the CIDR remote code relies on. They cover remote
 * hosts with their SSH configs, per-project path mappings and excluded paths, uploads and
 * downloads, and upload subscriptions. HostData reaches the host methods of the same names through
 * RemoteDeploymentHelper, passing the string that addRemoteHost returned as the host id. The
 * transfer methods return CompletableFuture, so callers can wait on or chain the transfer instead
 * of blocking on the call.
 */
package com.jetbrains.cidr.system;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.remote.RemoteCredentials;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.util.AsyncProducer;
import com.intellij.util.PathMappingSettings;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RemoteDeployment {

  void addBrowseRemoteHostAction(@NotNull @NlsContexts.DialogTitle String hostEditorEditTitle,
                                 @NotNull ComponentWithBrowseButton component,
                                 @NotNull JComponent enabledAndVisibleCondition,
                                 @NotNull TextComponentAccessor accessor,
                                 @NotNull AsyncProducer<RemoteCredentials> defaultCredentials,
                                 @Nullable Consumer<String> hostNameConsumer);

  /**
   * The returned string is what HostData keeps as the host's id for later updates, reads and
   * deletes.
   */
  String addRemoteHost(@NotNull String hostName, @NotNull SshConfig sshConfig);

  boolean isDeploymentConfigAvailable(@NotNull String deployConfigName);

  boolean isDeploymentConfigSFTP(@NotNull String deployConfigName);

  void migrateToDedicatedServerGroup(@NotNull List<String> deployConfigNames);

  /**
   * Null when nothing is stored under the name; HostData.readHostData, through the helper of the
   * same name, then yields no host data.
   */
  @Nullable
  SshConfig getSshConfig(@NotNull String hostName);

  /**
   * Replaces only the config. HostData calls the helper of this name when an existing host gets a
   * new config.
   */
  void updateRemoteHost(@NotNull String hostName, @NotNull SshConfig sshConfig);

  /**
   * Also stores the host under a new name. HostData's private storeHostData passes the same id
   * with the given host name.
   */
  void updateRemoteHost(@NotNull String oldHostName, @NotNull String newHostName, @NotNull SshConfig sshConfig);

  /**
   * HostData.deleteRemoteHost ignores the returned flag.
   */
  boolean deleteRemoteHost(@NotNull String hostName);

  boolean setPathMapping(@NotNull String remoteHostId,
                         @NotNull Project project,
                         @NotNull List<PathMappingSettings.PathMapping> mappings);

  void addExcludedPaths(@NotNull String remoteHostId, @NotNull Project project, @NotNull List<String> paths);

  /**
   * Takes both the previous and the new list of excluded paths for the host and project.
   */
  void updatedExcludePaths(@NotNull String remoteHostId,
                           @NotNull Project project,
                           @NotNull List<String> oldPaths,
                           @NotNull List<String> newPaths);


  List<String> getExcludedPaths(@NotNull String remoteHostId, @NotNull Project project);

  @NotNull
  List<PathMappingSettings.PathMapping> getPathMapping(@NotNull String remoteHostId, @NotNull Project project);

  @NotNull
  String getRootPath(@NotNull String remoteHostId);

  /**
   * Unlike the other overloads, this one takes a progress indicator without any path.
   */
  @NotNull
  CompletableFuture<Void> upload(@NotNull String hostName, @NotNull Project project, @NotNull ProgressIndicator progressIndicator);

  /** Uploads the project to the host: every file with [fullUpload], else only what changed since the last upload. */
  @NotNull
  CompletableFuture<Void> upload(@NotNull String remoteHostId, @NotNull Project project, boolean fullUpload);

  /**
   * Uploads localPath to targetRemotePath on the host. It throws IOException, while the first two
   * overloads declare none.
   */
  @NotNull
  CompletableFuture<Void> upload(@NotNull String remoteHostId,
                                 @NotNull Project project,
                                 @NotNull String localPath,
                                 @NotNull String targetRemotePath,
                                 @NotNull ProgressIndicator progressIndicator) throws IOException;

  /**
   * Takes only a remote path and a progress indicator, with no local path.
   */
  @NotNull
  CompletableFuture<Void> upload(@NotNull String remoteHostId, @NotNull Project project, @NotNull String remotePath, @NotNull ProgressIndicator progressIndicator)
    throws IOException;

  /**
   * Takes an explicit SSH config besides the host id, and the transfer runs in the opposite
   * direction, from targetRemotePath to localPath.
   */
  CompletableFuture<Void> download(@NotNull String remoteHostId,
                                  @NotNull SshConfig sshConfig,
                                  @NotNull Project project,
                                  @NotNull String localPath,
                                  @NotNull String targetRemotePath,
                                  @NotNull ProgressIndicator progressIndicator)
    throws IOException;

  void subscribeForUploading(@NotNull Project project, @NotNull Set<String> hosts);

  void enableRsyncForConfigs(@NotNull List<String> deployConfigNames);

  /**
   * Waits until the uploads of the project's changed files to the host are done; false when they did not end in
   * time or were cancelled. A deployment that uploads nothing by itself has nothing to wait for.
   */
  default boolean waitForFilesSync(@NotNull Project project, @NotNull String hostId) {
    return true;
  }
}
