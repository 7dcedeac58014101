/*
 * Implements RemoteDeployment by delegating to the web-deployment plugin. Hosts are
 * WebServerConfig entries looked up by id through RemoteDeploymentUtil and stored in the
 * GroupedServersConfigManager obtained with a null project, while path mappings and exclusions
 * live in each project's PublishConfig keyed by host id. Most methods resolve the id first and,
 * when it does not resolve, return a neutral result: null, false, an empty list or an already
 * completed future. subscribeForUploading hands the ids to the project's AutoUploadManager.
 */
package com.jetbrains.cidr.system;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.remote.RemoteCredentials;
import com.intellij.util.AsyncProducer;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.system.remote.ui.RemoteBrowseActionListener;
import com.jetbrains.plugins.webDeployment.AlwaysOverwrite;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebDeploymentCredentialHelper;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteDeploymentImpl implements RemoteDeployment {

  @Override
  public void addBrowseRemoteHostAction(@NotNull String title,
                                        @NotNull ComponentWithBrowseButton browsableComponent,
                                        @NotNull JComponent textComponent,
                                        @NotNull TextComponentAccessor accessor,
                                        @NotNull AsyncProducer<RemoteCredentials> producer,
                                        @Nullable Consumer<String> pathConsumer) {
    RemoteBrowseActionListener.addBrowseRemoteHostAction(title, browsableComponent, textComponent, accessor, producer, pathConsumer);
  }

  @Override
  @Nullable
  public RemoteCredentials getRemoteHost(@NotNull String hostId) {
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) {
      return null;
    }
    // An existing host with any access type other than SFTP is reported as absent, just like an
    // unknown id.
    if (host.getFileTransferConfig().getAccessType() != AccessType.SFTP) {
      return null;
    }
    return WebDeploymentCredentialHelper.getRemoteCredentials(host);
  }

  @Override
  public String addRemoteHost(@NotNull String hostName, @NotNull RemoteCredentials credentials) {
    // The server is registered before its credentials are published, and the id returned is the
    // one callers pass to every other method here.
    WebServerConfig remoteHost = RemoteDeploymentUtil.createSftpWebServerConfig(hostName, credentials);
    GroupedServersConfigManager.getInstance(null).addServer(remoteHost);
    RemoteDeploymentUtil.publishCredentials(remoteHost, credentials);
    return remoteHost.getId();
  }
  
  @Override
  public void updateRemoteHost(@NotNull String hostId, @NotNull String hostName, @NotNull RemoteCredentials credentials) {
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) {
      // An unknown id is created under the caller's id, so an update also works as an add with a
      // chosen id.
      host = RemoteDeploymentUtil.createSftpWebServerConfig(credentials, hostName, hostId);
      GroupedServersConfigManager.getInstance(null).addServer(host);
    } else {
      // The stored name gets the id appended; for example, name "build" and id "h1" give "build
      // (h1)".
      String uniqueName = hostName + " (" + hostId + ")";
      host.setName(uniqueName);

      // The whole transfer config is rebuilt from the new credentials rather than edited field by
      // field.
      host.setFileTransferConfig(RemoteDeploymentUtil.createTransferConfig(credentials));
    }
    RemoteDeploymentUtil.publishCredentials(host, credentials);
  }

  @Override
  public boolean deleteRemoteHost(@NotNull String hostId) {
    // Only the server entry is removed; mappings and exclusions stored under this id in project
    // PublishConfigs are left in place.
    return GroupedServersConfigManager.getInstance(null).removeServer(hostId);
  }

  @Override
  public boolean setPathMapping(@NotNull String hostId, @NotNull Project project, @NotNull List<PathMappingSettings.PathMapping> pathMappings) {
    // The default project is rejected, so no mappings are stored for it.
    if (project.isDefault()) {
      return false;
    }

    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) {
      return false;
    }

    PublishConfig publishConfig = PublishConfig.getInstance(project);
    // Replaces the host's mappings; any mapping that converts to null is dropped by mapNotNull.
    publishConfig.setPathMappings(hostId, ContainerUtil.mapNotNull(pathMappings, mapping -> RemoteDeploymentUtil.convert(mapping)));
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeployment service: path-mapping was set for host: " + hostId + " " + pathMappings);
    }
    return true;
  }

  @Override
  public boolean addExcludePaths(@NotNull String hostId, @NotNull Project project, @NotNull List<String> excludeList) {
    if (project.isDefault()) {
      return false;
    }

    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) {
      return false;
    }

    PublishConfig publishConfig = PublishConfig.getInstance(project);
    if (publishConfig == null) {
      return false;
    }

    // Existing and new exclusions are merged through a HashSet, so duplicates collapse and the
    // stored order is not preserved. Each new path is created with the flag set to true.
    Set<ExcludedPath> excludedPaths = new HashSet<>(publishConfig.getExcludedPaths(hostId));
    excludedPaths.addAll(ContainerUtil.mapNotNull(excludeList, path -> new ExcludedPath(path, true)));
    publishConfig.setExcludedPaths(hostId, new ArrayList<>(excludedPaths));

    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeployment service: exclude-list was updated: " + hostId + " " + excludedPaths);
    }
    return true;
  }

  @Override
  @NotNull
  public List<PathMappingSettings.PathMapping> getPathMapping(@NotNull String hostId, @NotNull Project project) {
    // Unlike the setter, this does not reject the default project.
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) {
      return Collections.emptyList();
    }

    PublishConfig publishConfig = PublishConfig.getInstance(project);
    List<DeploymentPathMapping> mappings = publishConfig.getPathMappings(hostId);
    return ContainerUtil.mapNotNull(mappings, mapping -> RemoteDeploymentUtil.convert(mapping));
  }

  @Override
  public CompletableFuture<Void> upload(@NotNull String hostId, @NotNull Project project, @NotNull ProgressIndicator parentIndicator) {
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    // A default project or unknown host yields an already completed future, which a caller cannot
    // tell apart from a finished upload.
    if (project.isDefault() || host == null) {
      return CompletableFuture.completedFuture(null);
    }

    PublishConfig publishConfig = PublishConfig.getInstance(project);
    return RemoteDeploymentUtil.runUploadTask(project, host, publishConfig, parentIndicator);
  }

  @Override
  public CompletableFuture<Void> download(@NotNull String hostId,
                                          @NotNull Project project,
                                          @NotNull String remotePath,
                                          @NotNull String localPath,
                                          @NotNull ProgressIndicator parentIndicator) throws IOException {
    final WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) {
      return CompletableFuture.completedFuture(null);
    }

    Deployable server = Deployable.create(host);
    // A missing connection is thrown as IOException, whereas an unknown host only yields a
    // completed future.
    RemoteConnection connection = RemoteDeploymentUtil.getConnection(project, server);
    if (connection == null) {
      throw new IOException("connection error");
    }

    // AlwaysOverwrite is passed as the conflict policy for existing local files.
    return RemoteDeploymentUtil.downloadInternal(project, server, connection, remotePath, localPath, AlwaysOverwrite.INSTANCE, parentIndicator);
  }

  @Override
  public void subscribeForUploading(@NotNull Project project, @NotNull Set<String> hostIds) {
    // Replaces the set of auto-upload hosts for the project; the hosts are not added to the
    // current set.
    AutoUploadManager.getInstance(project).subscribe(hostIds);
  }
}
