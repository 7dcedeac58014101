/*
 * Implements the remote deployment service on top of the web deployment plugin. Remote hosts are
 * SFTP server configurations held by the GroupedServersConfigManager obtained with a null project
 * and found by id through RemoteDeploymentUtil.getHost. Their credentials are published again
 * after each create or change. Path mappings and excluded paths are stored per project in
 * PublishConfig, keyed by host id. Transfer methods resolve the host first and then hand the work
 * to RemoteDeploymentUtil, returning futures that complete when the transfer does.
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
    // Pure delegation: how the producer's credentials are used and what a null pathConsumer means
    // is decided by RemoteBrowseActionListener.
    RemoteBrowseActionListener.addBrowseRemoteHostAction(title, browsableComponent, textComponent, accessor, producer, pathConsumer);
  }

  @Nullable
  @Override
  public RemoteCredentials getRemoteHost(@NotNull String hostId) {
    final WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) return null;

    // Only SFTP hosts can be expressed as RemoteCredentials, so a host with any other access type
    // yields null, just like an unknown id.
    if (host.getFileTransferConfig().getAccessType() != AccessType.SFTP) return null;

    return WebDeploymentCredentialHelper.getRemoteCredentials(host);
  }

  @Override
  public String addRemoteHost(@NotNull String hostName,
                              @NotNull RemoteCredentials credentials) {

    // The config built here carries the id that is returned, so callers must keep it to address
    // the host later.
    final WebServerConfig config = RemoteDeploymentUtil.createSftpWebServerConfig(hostName, credentials);

    final GroupedServersConfigManager configManager = GroupedServersConfigManager.getInstance(null);
    configManager.addServer(config);
    // Credentials are published only after the server is registered with the manager.
    RemoteDeploymentUtil.publishCredentials(config, credentials);
    return config.getId();
  }

  @Override
  public void updateRemoteHost(@NotNull String hostId,
                               @NotNull RemoteCredentials credentials) {
    final WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host != null) {
      // Replaces the whole transfer configuration but keeps the host's name; an unknown id creates
      // nothing and only logs a warning.
      host.setFileTransferConfig(RemoteDeploymentUtil.createTransferConfig(credentials));
      RemoteDeploymentUtil.publishCredentials(host, credentials);
    }
    else {
      RemoteHostUtil.LOG.warn("Cannot find host (" + hostId + ") to update credentials");
    }
  }

  @Override
  public void updateRemoteHost(@NotNull String hostId,
                               @NotNull String hostName,
                               @NotNull RemoteCredentials credentials) {
    WebServerConfig config = RemoteDeploymentUtil.getHost(hostId);

    if (config != null) {
      // The id is appended to keep names distinct, e.g. hostName "build" with id "42" becomes
      // "build (42)".
      final String uniqueName = hostName + " (" + hostId + ")";
      config.setName(uniqueName);
      config.setFileTransferConfig(RemoteDeploymentUtil.createTransferConfig(credentials));
    }
    else {
      // An unknown id is not an error here: a new SFTP config is created under the caller's id and
      // registered, unlike the two-argument overload, which only warns.
      config = RemoteDeploymentUtil.createSftpWebServerConfig(credentials, hostName, hostId);
      GroupedServersConfigManager.getInstance(null).addServer(config);
    }

    // Runs for both branches, so the credentials are published whether the host was updated or
    // newly created.
    RemoteDeploymentUtil.publishCredentials(config, credentials);
  }

  @Override
  public boolean deleteRemoteHost(@NotNull String hostId) {
    // The boolean comes straight from the manager and reports whether it removed a server with
    // this id.
    return GroupedServersConfigManager.getInstance(null).removeServer(hostId);
  }

  @Override
  public boolean setPathMapping(@NotNull String hostId,
                                @NotNull Project project,
                                @NotNull List<PathMappingSettings.PathMapping> pathMappings) {
    // The default project is refused, as is an unknown host; both give false and nothing is
    // stored.
    if (project.isDefault()) return false;

    final WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) return false;

    final PublishConfig publishConfig = PublishConfig.getInstance(project);

    List<DeploymentPathMapping> deploymentPathMappings =
      ContainerUtil.mapNotNull(pathMappings, mapping -> RemoteDeploymentUtil.convert(mapping));
    publishConfig.setPathMappings(hostId, deploymentPathMappings);

    // The guard avoids building the message string when debug logging is off.
    if (RemoteHostUtil.LOG.isDebugEnabled()) RemoteHostUtil.LOG.debug("RemoteDeployment service: path-mapping was set for host: " + hostId + " " + pathMappings);
    return true;
  }

  @Override
  public boolean addExcludePaths(@NotNull String hostId,
                                 @NotNull Project project,
                                 @NotNull List<String> excludeList) {
    if (project.isDefault()) return false;

    final WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) return false;

    final PublishConfig publishConfig = PublishConfig.getInstance(project);
    if (publishConfig == null) return false;

    // Merges into the existing list through a set, so an entry equal to one already stored is
    // added only once; the order of the stored list is not kept.
    final Set<ExcludedPath> excludedPathSet = new HashSet<>(publishConfig.getExcludedPaths(hostId));
    // Each new entry is built with the flag true, and the constructor never yields null, so every
    // path in excludeList reaches the set.
    excludedPathSet.addAll(ContainerUtil.mapNotNull(excludeList, path -> new ExcludedPath(path, true)));
    publishConfig.setExcludedPaths(hostId, new ArrayList<>(excludedPathSet));
    if (RemoteHostUtil.LOG.isDebugEnabled()) RemoteHostUtil.LOG.debug("RemoteDeployment service: exclude-list was updated: " + hostId + " " + excludedPathSet);
    return true;
  }

  @NotNull
  @Override
  public List<PathMappingSettings.PathMapping> getPathMapping(@NotNull String hostId, @NotNull Project project) {
    final WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    // Unlike the setters, there is no default-project check; only an unknown host gives the empty
    // list.
    if (host == null) return Collections.emptyList();
    final PublishConfig publishConfig = PublishConfig.getInstance(project);
    final List<DeploymentPathMapping> publishedMappings = publishConfig.getPathMappings(hostId);
    return ContainerUtil.mapNotNull(publishedMappings, mapping -> RemoteDeploymentUtil.convert(mapping));
  }

  @NotNull
  @Override
  public CompletableFuture<Void> upload(@NotNull String hostId,
                                        @NotNull Project project,
                                        @NotNull ProgressIndicator parentIndicator) {
    final WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    // For the default project or an unknown host, nothing is uploaded and the caller gets an
    // already completed future.
    if (project.isDefault() || host == null) return CompletableFuture.completedFuture(null);

    final PublishConfig config = PublishConfig.getInstance(project);
    // Uploads according to the project's own PublishConfig, so the mappings stored by
    // setPathMapping decide what is sent.
    return RemoteDeploymentUtil.runUploadTask(project, host, config, parentIndicator);
  }

  @NotNull
  @Override
  public CompletableFuture<Void> upload(@NotNull String hostId,
                                        @NotNull Project project,
                                        @NotNull String localPath,
                                        @NotNull String remotePath,
                                        @NotNull ProgressIndicator parentIndicator) {
    final WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (project.isDefault() || host == null) return CompletableFuture.completedFuture(null);

    // A separate PublishConfig holding the single pair localPath to remotePath, so only that pair
    // is uploaded and the project's stored mappings stay untouched.
    final PublishConfig config = new PublishConfig(null);
    final DeploymentPathMapping singleMapping = new DeploymentPathMapping();
    singleMapping.setLocalPath(localPath);
    singleMapping.setDeployPath(remotePath);
    config.setPathMappings(hostId, Collections.singletonList(singleMapping));
    return RemoteDeploymentUtil.runUploadTask(project, host, config, parentIndicator);
  }

  @Override
  public CompletableFuture<Void> download(@NotNull String hostId,
                                          @NotNull Project project,
                                          @NotNull String remotePath,
                                          @NotNull String localPath,
                                          @NotNull ProgressIndicator parentIndicator) throws IOException {
    final WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    // Unlike upload, a default project is not refused here; an unknown host gives a completed
    // future.
    if (host == null) {
      return CompletableFuture.completedFuture(null);
    }
    final Deployable deployable = Deployable.create(host);
    final RemoteConnection connection = RemoteDeploymentUtil.getConnection(project, deployable);
    // A missing connection is reported as an IOException, not through the returned future.
    if (connection == null) {
      throw new IOException("connection error");
    }
    // AlwaysOverwrite means existing local files are replaced without asking.
    return RemoteDeploymentUtil.downloadInternal(project, deployable, connection, remotePath, localPath, AlwaysOverwrite.INSTANCE, parentIndicator);
  }

  @Override
  public void subscribeForUploading(@NotNull Project project, @NotNull Set<String> hostIds) {
    // The subscription is kept by the project's AutoUploadManager, so it applies only to this
    // project.
    AutoUploadManager.getInstance(project).subscribe(hostIds);
  }
}
