/*
 * Implements the RemoteDeployment service on top of the web-deployment server settings: it
 * creates, updates, regroups and deletes SFTP server entries keyed by host id, and stores
 * per-project path mappings and local excluded paths in the project's PublishConfig. Most methods
 * first resolve the host through RemoteDeploymentUtil.getHost and return a neutral result (false,
 * an empty list, "", a completed future or no change) when it is missing; several also do this for
 * the default project. Hosts added or migrated here all go into one predefined group named by the
 * "remote.development" bundle message. Single-path transfers run on a clone whose root folder is
 * reset to "/", so the stored host keeps its settings.
 */
package com.jetbrains.cidr.system;

import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteCredentials;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.util.AsyncProducer;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.cpp.ToolchainsBundle;
import com.jetbrains.cidr.system.remote.ui.RemoteBrowseActionListener;
import com.jetbrains.plugins.webDeployment.AlwaysOverwrite;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerGroupingWrap;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteDeploymentImpl implements RemoteDeployment {
  @Override
  public void addBrowseRemoteHostAction(@NotNull @NlsContexts.DialogTitle String title,
                                        @NotNull ComponentWithBrowseButton browsableComponent,
                                        @NotNull JComponent textComponent,
                                        @NotNull TextComponentAccessor accessor,
                                        @NotNull AsyncProducer<RemoteCredentials> producer,
                                        @Nullable Consumer<String> pathConsumer) {
    // Pure delegation; the remote file chooser and its wiring live entirely in
    // RemoteBrowseActionListener.
    RemoteBrowseActionListener.addBrowseRemoteHostAction(title, browsableComponent, textComponent, accessor, producer, pathConsumer);
  }

  @Override
  public String addRemoteHost(@NotNull String hostName, @NotNull SshConfig sshConfig) {
    // The id of this new config is what every other method here receives as hostId.
    WebServerConfig remoteHost = RemoteDeploymentUtil.createSftpWebServerConfig(hostName, sshConfig);
    addServerToPredefinedGroup(remoteHost);
    return remoteHost.getId();
  }

  @Override
  public boolean isDeploymentConfigAvailable(@NotNull String hostId) {
    return RemoteDeploymentUtil.getHost(hostId) != null;
  }

  @Override
  public boolean isDeploymentConfigSFTP(@NotNull String hostId) {
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    return host != null && host.getAccessType() == AccessType.SFTP;
  }

  @Override
  public void migrateToDedicatedServerGroup(@NotNull List<String> hostIds) {
    // The manager is always obtained with a null argument in this class.
    GroupedServersConfigManager manager = GroupedServersConfigManager.getInstance(null);
    List<WebServerGroupingWrap> servers = new ArrayList<>(manager.getGroupedServers());

    // Servers that are not migrated keep their relative order in this list.
    List<WebServerGroupingWrap> others = new ArrayList<>(servers.size());
    List<WebServerConfig> remoteToolchains = new ArrayList<>();

    for (WebServerGroupingWrap server : servers) {
      // Only top-level single servers are matched, so a listed id already inside a group stays
      // where it is. Example: hostIds ["a"], servers [single a, group G, single b] gives
      // remoteToolchains [a] and others [G, b], after which a is re-added under the predefined
      // group.
      if (server.isSingleServer()) {
        WebServerConfig serverConfig = server.getAsSingleServer();
        if (hostIds.contains(serverConfig.getId())) {
          remoteToolchains.add(serverConfig);
          continue;
        }
      }
      others.add(server);
    }

    // When no id matches, the manager's list is left untouched.
    if (!remoteToolchains.isEmpty()) {
      // The matched servers are dropped from the top-level list before being re-added, so none of
      // them ends up listed both at top level and in the group.
      manager.setGroupedServers(others);
      remoteToolchains.forEach(host -> addServerToPredefinedGroup(host));
    }
  }

  private static void addServerToPredefinedGroup(@NotNull WebServerConfig server) {
    GroupedServersConfigManager.getInstance(null).
      addServerToPredefinedGroup(server, ToolchainsBundle.message("remote.development"), false);
  }

  @Override
  public @Nullable SshConfig getSshConfig(@NotNull String hostId) {
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    // Null both when the host is missing and when findSshConfig finds nothing.
    return host == null ? null : host.findSshConfig(null);
  }

  @Override
  public void updateRemoteHost(@NotNull String hostId, @NotNull SshConfig sshConfig) {
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host != null) {
      // Replaces the whole transfer config without checking the access type, unlike the
      // three-argument overload, which only touches SFTP hosts.
      host.setFileTransferConfig(RemoteDeploymentUtil.createTransferConfig(sshConfig));
    }
    else {
      // A missing host is only logged here; the overload that also takes a name recreates it
      // instead.
      RemoteHostUtil.LOG.warn("Cannot find host (" + hostId + ") to update credentials");
    }
  }

  @Override
  public void updateRemoteHost(@NotNull String hostId,
                               @NotNull String hostName,
                               @NotNull SshConfig sshConfig) {
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host != null) {
      // The id is appended to keep names distinct when several hosts share a host name; for
      // example hostName "build" and id "42" give "build (42)".
      String uniqueName = hostName + " (" + hostId + ")";
      host.setName(uniqueName);
      // Non-SFTP hosts are only renamed; their transfer settings are kept.
      if (host.getAccessType() == AccessType.SFTP) {
        host.getFileTransferConfig().setSshConfig(sshConfig);
      }
    }
    else {
      // The recreated config reuses the given hostId, so callers holding that id keep working.
      addServerToPredefinedGroup(RemoteDeploymentUtil.createSftpWebServerConfig(sshConfig, hostName, hostId));
    }
  }

  @Override
  public boolean deleteRemoteHost(@NotNull String hostId) {
    // Returns whatever the manager reports about the removal.
    return GroupedServersConfigManager.getInstance(null).removeServer(hostId);
  }

  @Override
  public boolean setPathMapping(@NotNull String hostId,
                                @NotNull Project project,
                                @NotNull List<PathMappingSettings.PathMapping> pathMappings) {
    // Nothing is stored for the default project, and false tells the caller so.
    if (project.isDefault()) {
      return false;
    }
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) {
      return false;
    }
    PublishConfig publishConfig = PublishConfig.getInstance(project);
    // Mappings that convert to null are dropped by mapNotNull, so fewer entries than given may be
    // stored.
    publishConfig.setPathMappingsSilently(hostId,
                                 ContainerUtil.mapNotNull(pathMappings, RemoteDeploymentUtil::convert));
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeployment service: path-mapping was set for host: " + hostId + " " + pathMappings);
    }
    return true;
  }

  @Override
  public void addExcludedPaths(@NotNull String hostId, @NotNull Project project, @NotNull List<String> excludeList) {
    // Add-only form of updatedExcludePaths with nothing to remove.
    updatedExcludePaths(hostId, project, excludeList, Collections.emptyList());
  }

  @Override
  public void updatedExcludePaths(@NotNull String hostId,
                                  @NotNull Project project,
                                  @NotNull List<String> addList,
                                  @NotNull List<String> removeList) {
    if (project.isDefault()) {
      return;
    }
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) {
      return;
    }
    PublishConfig publishConfig = PublishConfig.getInstance(project);
    if (publishConfig == null) {
      return;
    }
    // The set merges duplicates, and its iteration order decides the order of the stored list.
    // Removal runs before addition, so a path in both lists ends up present: existing {a}, remove
    // [a], add [a] gives {a}.
    Set<ExcludedPath> excludedPaths = new HashSet<>(publishConfig.getExcludedPaths(hostId));
    // work with only local exclusion representations
    excludedPaths.removeAll(ContainerUtil.mapNotNull(removeList, path -> new ExcludedPath(path, true)));
    // New entries are always marked local, matching what getExcludedPaths reads back.
    excludedPaths.addAll(ContainerUtil.mapNotNull(addList, path -> new ExcludedPath(path, true)));
    // The merged result replaces the host's whole exclusion list.
    publishConfig.setExcludedPaths(hostId, new ArrayList<>(excludedPaths));
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeployment service: exclude-list was updated: " + hostId + " " + excludedPaths);
    }
  }

  @Override
  public List<String> getExcludedPaths(@NotNull String hostId, @NotNull Project project) {
    if (project.isDefault()) {
      return Collections.emptyList();
    }
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) {
      return Collections.emptyList();
    }
    PublishConfig publishConfig = PublishConfig.getInstance(project);
    if (publishConfig == null) {
      return Collections.emptyList();
    }
    // Null and non-local entries are skipped, so only local exclusion paths come back, as plain
    // strings.
    return publishConfig.getExcludedPaths(hostId)
      .stream()
      .filter(p -> p != null && p.isLocal())
      .map(ExcludedPath::getPath)
      .collect(Collectors.toList());
  }

  @Override
  public @NotNull List<PathMappingSettings.PathMapping> getPathMapping(@NotNull String hostId, @NotNull Project project) {
    // Unlike the neighbouring methods, this one does not check for the default project.
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) {
      return Collections.emptyList();
    }
    PublishConfig publishConfig = PublishConfig.getInstance(project);
    List<DeploymentPathMapping> mappings = publishConfig.getPathMappings(hostId);
    return ContainerUtil.mapNotNull(mappings, RemoteDeploymentUtil::convert);
  }

  @Override
  public @NotNull String getRootPath(@NotNull String hostId) {
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) {
      // An empty string covers a missing host, and notNullize turns a null root folder into "" as
      // well.
      return "";
    }
    String s = host.getFileTransferConfig().getRootFolder();
    return StringUtil.notNullize(s);
  }

  @Override
  public @NotNull CompletableFuture<Void> upload(@NotNull String hostId,
                                                 @NotNull Project project,
                                                 @NotNull ProgressIndicator parentIndicator) {
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (project.isDefault() || host == null) {
      return CompletableFuture.completedFuture(null);
    }

    PublishConfig publishConfig = PublishConfig.getInstance(project);
    return RemoteDeploymentUtil.runUploadTask(project, host, publishConfig, parentIndicator);
  }

  public @NotNull CompletableFuture<Void> upload(@NotNull String hostId,
                                                 @NotNull Project project,
                                                 @NotNull String localPath,
                                                 @NotNull ProgressIndicator parentIndicator) throws IOException {
    List<PathMappingSettings.PathMapping> mappings = getPathMapping(hostId, project);
    String remotePath = null;
    // The loop does not stop at the first match, so the last matching mapping in the list wins.
    // Example: mappings /src to /r1 and then /src/app to /r2; for /src/app/x both match and /r2 is
    // used.
    for (PathMappingSettings.PathMapping mapping : mappings) {
      if (mapping.canReplaceLocal(localPath)) {
        remotePath = mapping.mapToRemote(localPath);
      }
    }
    // No mapping covers the local path, so there is no remote target to upload to.
    if (remotePath == null) {
      throw new IOException("Cannot find mapped remote path for: " + localPath);
    }

    // Continues through the explicit-path overload, which also resets the root folder to "/".
    return upload(hostId, project, localPath, remotePath, parentIndicator);
  }

  @Override
  public @NotNull CompletableFuture<Void> upload(@NotNull String hostId,
                                                 @NotNull Project project,
                                                 @NotNull String localPath,
                                                 @NotNull String remotePath,
                                                 @NotNull ProgressIndicator parentIndicator) {
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (project.isDefault() || host == null) {
      return CompletableFuture.completedFuture(null);
    }
    // The given remotePath is used against a root of "/" on a copy, leaving the stored host
    // unchanged.
    host = dropConfigRootPathToDefaultIfNeeded(host);

    // A throwaway PublishConfig holding a single mapping; the project's own mappings are neither
    // read nor changed by this upload.
    PublishConfig publishConfig = new PublishConfig(null);
    DeploymentPathMapping deploymentMapping = new DeploymentPathMapping();
    deploymentMapping.setLocalPath(localPath);
    deploymentMapping.setDeployPath(remotePath);
    publishConfig.setPathMappingsSilently(hostId, Collections.singletonList(deploymentMapping));
    return RemoteDeploymentUtil.runUploadTask(project, host, publishConfig, parentIndicator);
  }

  @Override
  public CompletableFuture<Void> download(@NotNull String hostId,
                                          @NotNull SshConfig sshConfig,
                                          @NotNull Project project,
                                          @NotNull String remotePath,
                                          @NotNull String localPath,
                                          @NotNull ProgressIndicator parentIndicator) throws IOException {
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) {
      return CompletableFuture.completedFuture(null);
    }

    // An SFTP host is used as it is; any other type is cloned and given an SFTP transfer config
    // built from sshConfig, so the stored host is not modified.
    WebServerConfig tmpHost = host;
    if (host.getAccessType() != AccessType.SFTP) {
      tmpHost = host.clone();
      tmpHost.setFileTransferConfig(RemoteDeploymentUtil.createTransferConfig(sshConfig));
    }
    tmpHost = dropConfigRootPathToDefaultIfNeeded(tmpHost);
    // Deployable.create is given a null second argument.
    Deployable server = Deployable.create(tmpHost, null);

    RemoteConnection connection = RemoteDeploymentUtil.getConnection(project, server);
    // A missing connection is reported as an IOException rather than through the returned future.
    if (connection == null) {
      throw new IOException("connection error");
    }
    // The transfer passes AlwaysOverwrite.INSTANCE to downloadInternal together with the caller's
    // progress indicator.
    return RemoteDeploymentUtil.downloadInternal(project, server, connection,
                                                 remotePath, localPath,
                                                 AlwaysOverwrite.INSTANCE, parentIndicator);
  }

  /**
   * Returns the same instance when the root folder is null, empty or one character long such as
   * "/". Otherwise it returns a clone with root "/" and never edits the original; for example a
   * root of "/home/u" yields a clone rooted at "/".
   */
  private static WebServerConfig dropConfigRootPathToDefaultIfNeeded(@NotNull WebServerConfig host) {
    String rootPath = host.getFileTransferConfig().getRootFolder();
    if (rootPath != null && rootPath.length() > 1) {
      host = host.clone();
      host.getFileTransferConfig().setRootFolder("/");
    }
    return host;
  }

  @Override
  public void subscribeForUploading(@NotNull Project project, @NotNull Set<String> hostIds) {
    // Subscriptions are kept per project by AutoUploadManager, and the upload(hostId, project,
    // fullUpload) overload consults them.
    AutoUploadManager.getInstance(project).subscribe(hostIds);
  }

  /**
   * A full upload scans every mapped root; changed files of a host that is subscribed for uploading already reach it
   * through the auto-upload listener.
   */
  @Override
  public @NotNull CompletableFuture<Void> upload(@NotNull String hostId, @NotNull Project project, boolean fullUpload) {
    // The skip applies only to non-full uploads of subscribed hosts, and a skipped upload still
    // returns an already-completed future.
    if (!fullUpload && AutoUploadManager.getInstance(project).getHosts().contains(hostId)) {
      return CompletableFuture.completedFuture(null);
    }
    // Runs the project-wide upload with a fresh EmptyProgressIndicator, since this overload gets
    // no indicator from its caller.
    return upload(hostId, project, new EmptyProgressIndicator());
  }

  @Override
  public void enableRsyncForConfigs(@NotNull List<String> hostIds) {
    // Missing hosts and non-SFTP hosts are skipped without any warning.
    for (String hostId : hostIds) {
      WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
      if (host != null && host.getAccessType() == AccessType.SFTP) {
        host.getFileTransferConfig().setUseRsync(true);
      }
    }
  }
}
