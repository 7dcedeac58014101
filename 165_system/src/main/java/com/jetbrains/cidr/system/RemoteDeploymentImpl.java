/*
 * Implements the remote deployment service on top of the web deployment plugin. Hosts are web
 * server configs looked up by id through RemoteDeploymentUtil.getHost and kept by
 * GroupedServersConfigManager, with new ones placed in a predefined group whose name comes from
 * ToolchainsBundle. Path mappings and excluded paths are kept per host id in the project's
 * PublishConfig. Many methods first resolve the host and return false, an empty result or an
 * already completed future when it is missing or the project is the default one. Uploads and
 * downloads pass a host config and a publish config to RemoteDeploymentUtil, while auto-upload
 * subscription and sync waiting go to AutoUploadManager.
 */
package com.jetbrains.cidr.system;

import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteCredentials;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.util.AsyncProducer;
import com.intellij.util.PathMappingSettings.PathMapping;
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

import java.awt.event.ActionListener;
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
    // Delegates to the static helper so the browse action is wired onto the given component there.
    RemoteBrowseActionListener.addBrowseRemoteHostAction(title, browsableComponent, textComponent, accessor, producer, pathConsumer);
  }

  @Override
  public ActionListener getBrowseRemoteActionListener(@NotNull JComponent component,
                                                      @NotNull TextComponentAccessor accessor,
                                                      @NotNull @NlsContexts.DialogTitle String title,
                                                      @NotNull AsyncProducer<RemoteCredentials> sdkDataProducer,
                                                      @Nullable Consumer<String> pathConsumer) {
    // A new listener is built on each call, and the caller is the one that attaches it.
    return new RemoteBrowseActionListener(component, accessor, title, sdkDataProducer, pathConsumer);
  }

  @Override
  public String addRemoteHost(@NotNull String hostName, @NotNull SshConfig sshConfig) {
    // The returned id is whatever id the created SFTP config carries.
    WebServerConfig remoteHost = RemoteDeploymentUtil.createSftpWebServerConfig(hostName, sshConfig);
    // The config is stored in the predefined group before its id is handed back.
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
    // A missing host yields false, and so does any host whose access type is not SFTP.
    return host != null && host.getAccessType() == AccessType.SFTP;
  }

  @Override
  public void migrateToDedicatedServerGroup(@NotNull List<String> hostIds) {
    GroupedServersConfigManager manager = GroupedServersConfigManager.getInstance(null);
    // Works on a copy, so the manager's own list is left alone until setGroupedServers replaces
    // it.
    List<WebServerGroupingWrap> servers = new ArrayList<>(manager.getGroupedServers());
    List<WebServerGroupingWrap> others = new ArrayList<>(servers.size());
    List<WebServerConfig> remoteToolchains = new ArrayList<>();
    // Only single-server entries whose id is in hostIds are taken out, and groups are always kept.
    // For example, with entries [A(id 1), G(group), B(id 2)] and hostIds [2], others becomes [A,
    // G] and remoteToolchains becomes [B].
    for (WebServerGroupingWrap server : servers) {
      if (server.isSingleServer()) {
        WebServerConfig serverConfig = server.getAsSingleServer();
        if (hostIds.contains(serverConfig.getId())) {
          remoteToolchains.add(serverConfig);
          continue;
        }
      }
      others.add(server);
    }
    // When nothing matched, the manager is not touched at all.
    if (!remoteToolchains.isEmpty()) {
      // The matched hosts are first dropped by replacing the list, then added back through the
      // predefined group, so they move there rather than stay where they were.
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
    if(host == null) return null;
    return host.findSshConfig(null);
  }

  @Override
  public void updateRemoteHost(@NotNull String hostId, @NotNull String hostName, @NotNull SshConfig sshConfig) {
    var host = RemoteDeploymentUtil.getHost(hostId);
    if (host != null) {
      // The display name combines the name and the id. For example, hostName "build" with hostId
      // "42" gives "build (42)".
      String uniqueName = hostName + " (" +  hostId + ")";
      host.setName(uniqueName);
      // Only SFTP hosts take the new ssh config, and other hosts are just renamed.
      if (host.getAccessType() == AccessType.SFTP) {
        host.getFileTransferConfig().setSshConfig(sshConfig);
      }
    }
    else {
      // A missing host is recreated under the same hostId, so callers that hold that id keep
      // working.
      addServerToPredefinedGroup(RemoteDeploymentUtil.createSftpWebServerConfig(sshConfig, hostName, hostId));
    }
  }

  @Override
  public boolean deleteRemoteHost(@NotNull String hostId) {
    // Returns whatever the manager reports for the removal.
    return GroupedServersConfigManager.getInstance(null).removeServer(hostId);
  }

  @Override
  public boolean setPathMapping(@NotNull String hostId, @NotNull Project project, @NotNull List<PathMapping> pathMappings) {
    // Nothing is stored for the default project, and false tells the caller the mapping was not
    // set.
    if (project.isDefault()) {
      return false;
    }
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) {
      return false;
    }
    PublishConfig publishConfig = PublishConfig.getInstance(project);
    // Each mapping is converted, and any that convert to null are dropped by mapNotNull.
    publishConfig.setPathMappingsSilently(hostId, ContainerUtil.mapNotNull(pathMappings, mapping -> RemoteDeploymentUtil.convert(mapping)));
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeployment service: path-mapping was set for host: " + hostId + " " + pathMappings);
    }
    return true;
  }

  @Override
  public void addExcludedPaths(@NotNull String hostId,
                               @NotNull Project project,
                               @NotNull List<String> excludeList) {
    // An add-only update, with an empty removal list.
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
    // The set removes duplicate entries, and the list saved back does not keep the original order.
    Set<ExcludedPath> excludedPaths = new HashSet<>(publishConfig.getExcludedPaths(hostId));
    // Removals run before additions, so a path in both lists ends up present. For example, remove
    // ["/a"] and add ["/a"] leaves "/a" excluded.
    excludedPaths.removeAll(ContainerUtil.mapNotNull(removeList, (path -> new ExcludedPath(path, true))));
    excludedPaths.addAll(ContainerUtil.mapNotNull(addList, (path -> new ExcludedPath(path, true))));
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
    // Only non-null entries that report isLocal are returned, each as its plain path string.
    return publishConfig.getExcludedPaths(hostId).stream().
      filter(p -> p != null && p.isLocal()).
      map(p -> p.getPath()).
      collect(Collectors.toList());
  }

  @Override
  public @NotNull List<PathMapping> getPathMapping(@NotNull String hostId, @NotNull Project project) {
    // Unlike the other project-based methods, this has no default-project check.
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) {
      return Collections.emptyList();
    }
    PublishConfig publishConfig = PublishConfig.getInstance(project);
    List<DeploymentPathMapping> mappings = publishConfig.getPathMappings(hostId);
    return ContainerUtil.mapNotNull(mappings, mapping -> RemoteDeploymentUtil.convert(mapping));
  }

  @Override
  public @NotNull String getRootPath(@NotNull String hostId) {
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) {
      return "";
    }
    // Gives an empty string when no root folder is set.
    return StringUtil.notNullize(host.getFileTransferConfig().getRootFolder());
  }

  @NotNull
  @Override
  public CompletableFuture<Void> upload(@NotNull String hostId, @NotNull Project project, @NotNull ProgressIndicator parentIndicator) {
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    // Completes at once with nothing uploaded.
    if (project.isDefault() || host == null) {
      return CompletableFuture.completedFuture(null);
    }
    PublishConfig publishConfig = PublishConfig.getInstance(project);
    // Uses the project's own publish config, so its stored mappings decide what gets uploaded.
    return RemoteDeploymentUtil.runUploadTask(project, host, publishConfig, parentIndicator);
  }

  @NotNull
  @Override
  public CompletableFuture<Void> upload(@NotNull String hostId, @NotNull Project project,
                                        @NotNull String localPath, @NotNull ProgressIndicator parentIndicator) throws IOException  {
    var list = getPathMapping(hostId, project);
    String remotePath = null;
    // Every mapping is checked with no early exit, so when several accept localPath the last one
    // in list order decides remotePath.
    for (PathMapping mapping : list) {
      if (mapping.canReplaceLocal(localPath)) {
        remotePath = mapping.mapToRemote(localPath);
      }
    }
    // With no match, the caller gets an IOException rather than a completed future.
    if (remotePath == null) {
      throw new IOException("Cannot find mapped remote path for: " + localPath );
    }
    return upload(hostId, project, localPath, remotePath, parentIndicator);
  }

  @NotNull
  @Override
  public CompletableFuture<Void> upload(@NotNull String hostId, @NotNull Project project,
                                        @NotNull String localPath, @NotNull String remotePath,
                                        @NotNull ProgressIndicator parentIndicator) {
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (project.isDefault() || host == null) {
      return CompletableFuture.completedFuture(null);
    }
    // Any root-folder reset happens on a copy, so the stored host config keeps its configured
    // root.
    host = dropConfigRootPathToDefaultIfNeeded(host);
    // A fresh PublishConfig with no project holds just the single localPath to remotePath mapping,
    // so only that pair is uploaded and the project's mappings stay as they are.
    PublishConfig publishConfig = new PublishConfig(null);
    DeploymentPathMapping deploymentMapping = new DeploymentPathMapping();
    deploymentMapping.setLocalPath(localPath);
    deploymentMapping.setDeployPath(remotePath);
    publishConfig.setPathMappingsSilently(hostId, Collections.singletonList(deploymentMapping));
    return RemoteDeploymentUtil.runUploadTask(project, host, publishConfig, parentIndicator);
  }

  @Override
  public CompletableFuture<Void> download(@NotNull String hostId, @NotNull SshConfig sshConfig, @NotNull Project project,
                                          @NotNull String remotePath, @NotNull String localPath, @NotNull ProgressIndicator parentIndicator) throws IOException {
    // Unlike upload, there is no default-project check here.
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) {
      return CompletableFuture.completedFuture(null);
    }
    WebServerConfig tmpHost = host;
    // A host that is not SFTP is cloned and given a transfer config built from sshConfig. An SFTP
    // host keeps its own config, and sshConfig is then unused.
    if (host.getAccessType() != AccessType.SFTP) {
      tmpHost = host.clone();
      tmpHost.setFileTransferConfig(RemoteDeploymentUtil.createTransferConfig(sshConfig));
    }
    tmpHost = dropConfigRootPathToDefaultIfNeeded(tmpHost);
    Deployable server = Deployable.create(tmpHost, null);
    RemoteConnection connection = RemoteDeploymentUtil.getConnection(project, server);
    // A missing connection is reported as an IOException before any download starts.
    if (connection == null) {
      throw new IOException("connection error");
    }
    // AlwaysOverwrite.INSTANCE is passed as the overwrite policy for this download.
    return RemoteDeploymentUtil.downloadInternal(project, hostId, server, connection, remotePath, localPath, AlwaysOverwrite.INSTANCE, parentIndicator);
  }

  // Returns a copy of the host with the root folder reset to "/" when a non-root folder is configured
  private static WebServerConfig dropConfigRootPathToDefaultIfNeeded(@NotNull WebServerConfig host) {
    String rootPath = host.getFileTransferConfig().getRootFolder();
    // Roots of length 0 or 1 (for example "" or "/") return the same object. A root such as
    // "/opt/app" (length 8) makes a clone, so the stored host is never modified.
    if (rootPath.length() > 1) {
      host = host.clone();
      host.getFileTransferConfig().setRootFolder("/");
    }
    return host;
  }

  @Override
  public void subscribeForUploading(@NotNull Project project, @NotNull Set<String> hostIds) {
    // Subscription is kept by the project's AutoUploadManager.
    AutoUploadManager.getInstance(project).subscribe(hostIds);
  }

  @Override
  public boolean waitForFilesSync(@NotNull Project project, @NotNull String hostId, int maxTimeoutMs, @NotNull ProgressIndicator pi) {
    // The manager decides the result within maxTimeoutMs.
    try {
      return AutoUploadManager.getInstance(project).waitForSync(hostId, maxTimeoutMs, pi);
    } catch (ProcessCanceledException ignore) {
      return false;
    }
  }
}
