/*
 * Implements the RemoteDeployment service on top of web-deployment server configurations. Host ids
 * are resolved through RemoteDeploymentUtil.getHost, SFTP server configs are created, renamed or
 * removed through GroupedServersConfigManager, and per-project path mappings and excluded paths
 * are read and written through PublishConfig. Uploads and downloads resolve the host, then pass a
 * server config and a publish configuration to RemoteDeploymentUtil, which runs the transfer and
 * returns a CompletableFuture. Most project-scoped calls do nothing, or return an empty or
 * already-completed result, for the default project or an unknown host id. Single-path transfers
 * work on a clone whose root folder is reset to "/", so the registered config is left as it was.
 */
package com.jetbrains.cidr.system;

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
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no fields, so every call re-reads the host and project settings instead of caching them.
 */
public class RemoteDeploymentImpl implements RemoteDeployment {

  @Override
  public void addBrowseRemoteHostAction(@NotNull @NlsContexts.DialogTitle String title,
                                        @NotNull ComponentWithBrowseButton browsableComponent,
                                        @NotNull JComponent textComponent,
                                        @NotNull TextComponentAccessor accessor,
                                        @NotNull AsyncProducer<RemoteCredentials> producer,
                                        @Nullable Consumer<String> pathConsumer) {
    // Delegates entirely to RemoteBrowseActionListener, passing every argument through unchanged.
    RemoteBrowseActionListener.addBrowseRemoteHostAction(title, browsableComponent,
                                                         textComponent, accessor, producer, pathConsumer);
  }

  @Override
  @Nullable
  public RemoteCredentials getRemoteHost(@NotNull String hostId) {
    final WebServerConfig config = RemoteDeploymentUtil.getHost(hostId);
    if (config == null) return null;
    // Only SFTP hosts yield credentials; a host with any other access type returns null, the same
    // as an unknown id.
    if (config.getFileTransferConfig().getAccessType() != AccessType.SFTP) return null;

    return WebDeploymentCredentialHelper.getRemoteCredentials(config, null);
  }

  @Override
  public String addRemoteHost(@NotNull String hostName, @NotNull SshConfig sshConfig) {
    // Builds a new SFTP server config from the name and SSH settings and registers it with the
    // manager obtained with a null project argument; the caller gets back the id that the config
    // itself carries.
    final WebServerConfig config = RemoteDeploymentUtil.createSftpWebServerConfig(hostName, sshConfig);
    GroupedServersConfigManager.getInstance(null).addServer(config);

    return config.getId();
  }

  @Override
  @Nullable
  public SshConfig getSshConfig(@NotNull String hostId) {
    final WebServerConfig webServerConfig = RemoteDeploymentUtil.getHost(hostId);
    if (webServerConfig == null) return null;

    return webServerConfig.findSshConfig(null);
  }

  @Override
  public void updateRemoteHost(@NotNull String hostId, @NotNull SshConfig sshConfig) {
    final WebServerConfig config = RemoteDeploymentUtil.getHost(hostId);
    if (config != null) {
      // Replaces the whole file transfer config with one built from the new SSH settings, rather
      // than patching fields of the old one.
      config.setFileTransferConfig(RemoteDeploymentUtil.createTransferConfig(sshConfig));
    }
    else {
      // Unlike the overload that also takes a host name, an unknown id is only logged here and no
      // host is created.
      RemoteHostUtil.LOG.warn("Cannot find host (" + hostId + ") to update credentials");
    }
  }

  @Override
  public void updateRemoteHost(@NotNull String hostId, @NotNull String hostName, @NotNull SshConfig sshConfig) {
    final WebServerConfig config = RemoteDeploymentUtil.getHost(hostId);
    if (config != null) {
      // The stored name combines both values, e.g. hostName "build" and hostId "42" give "build
      // (42)".
      final String unique = hostName + " (" + hostId + ")";
      config.setName(unique);
      config.setFileTransferConfig(RemoteDeploymentUtil.createTransferConfig(sshConfig));
    }
    else {
      // An unknown id is not an error here: a new SFTP config is created that keeps the caller's
      // id and is added to the manager.
      final WebServerConfig newConfig = RemoteDeploymentUtil.createSftpWebServerConfig(sshConfig, hostName, hostId);
      GroupedServersConfigManager.getInstance(null).addServer(newConfig);
    }
  }

  @Override
  public boolean deleteRemoteHost(@NotNull String hostId) {
    // The manager's removeServer result is returned unchanged.
    return GroupedServersConfigManager.getInstance(null).removeServer(hostId);
  }

  @Override
  public boolean setPathMapping(@NotNull String hostId,
                                @NotNull Project project,
                                @NotNull List<PathMappingSettings.PathMapping> pathMappings) {
    // The default project is never given path mappings, and false tells the caller nothing was
    // stored.
    if (project.isDefault()) {
      return false;
    }
    final WebServerConfig config = RemoteDeploymentUtil.getHost(hostId);
    if (config == null) {
      return false;
    }

    final PublishConfig publishConfig = PublishConfig.getInstance(project);
    // Mappings that convert to null are dropped by mapNotNull; the result replaces the host's
    // mappings in the project's publish config.
    publishConfig.setPathMappingsSilently(hostId, ContainerUtil.mapNotNull(pathMappings, RemoteDeploymentUtil::convert));
    // The guard avoids building the log message when debug logging is off.
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeployment service: path-mapping was set for host: " + hostId + " " + pathMappings);
    }
    return true;
  }

  @Override
  public void addExcludedPaths(@NotNull String hostId,
                               @NotNull Project project,
                               @NotNull List<String> excludeList) {
    // Adding is an update with an empty remove list.
    updatedExcludePaths(hostId, project, excludeList, Collections.emptyList());
  }

  @Override
  public void updatedExcludePaths(@NotNull String hostId, @NotNull Project project, @NotNull List<String> addList, @NotNull List<String> removeList) {
    if (project.isDefault()) {
      return;
    }
    final WebServerConfig config = RemoteDeploymentUtil.getHost(hostId);
    if (config == null) {
      return;
    }

    final PublishConfig publishConfig = PublishConfig.getInstance(project);
    if (publishConfig == null) return;

    // Copying into a HashSet drops duplicates by ExcludedPath equality, and the list written back
    // does not keep the original order.
    final Set<ExcludedPath> set = new HashSet<>(publishConfig.getExcludedPaths(hostId));
    // Removals run before additions, so a path in both lists ends up present: existing {a}, remove
    // [a], add [a] gives {a}.
    set.removeAll(ContainerUtil.mapNotNull(removeList, p -> new ExcludedPath(p, true)));
    set.addAll(ContainerUtil.mapNotNull(addList, p -> new ExcludedPath(p, true)));
    publishConfig.setExcludedPaths(hostId, new ArrayList<>(set));
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeployment service: exclude-list was updated: " + hostId + " " + set);
    }
  }

  @Override
  public List<String> getExcludedPaths(@NotNull String hostId, @NotNull Project project) {
    if (project.isDefault()) {
      return Collections.emptyList();
    }
    final WebServerConfig config = RemoteDeploymentUtil.getHost(hostId);
    if (config == null) {
      return Collections.emptyList();
    }

    final PublishConfig publishConfig = PublishConfig.getInstance(project);
    // Only non-null entries whose isLocal is true are returned, as plain path strings; other
    // excluded entries stay stored but are not listed.
    return publishConfig == null ? Collections.emptyList() : publishConfig.getExcludedPaths(hostId).stream()
    .filter(p -> p != null && p.isLocal()).map(ExcludedPath::getPath).collect(Collectors.toList());
  }

  @Override
  @NotNull
  public List<PathMappingSettings.PathMapping> getPathMapping(@NotNull String hostId, @NotNull Project project) {
    // Unlike the other project-scoped methods, this one has no default-project check and does not
    // test PublishConfig.getInstance for null.
    final WebServerConfig config = RemoteDeploymentUtil.getHost(hostId);
    if (config == null) {
      return Collections.emptyList();
    }

    final PublishConfig publishConfig = PublishConfig.getInstance(project);
    final List<DeploymentPathMapping> deploymentMappings = publishConfig.getPathMappings(hostId);
    return ContainerUtil.mapNotNull(deploymentMappings, RemoteDeploymentUtil::convert);
  }

  @Override
  @NotNull
  public String getRootPath(@NotNull String hostId) {
    final WebServerConfig config = RemoteDeploymentUtil.getHost(hostId);
    // An unknown host or a null root folder both yield the empty string.
    return config == null ? "" : StringUtil.notNullize(config.getFileTransferConfig().getRootFolder());
  }

  @Override
  @NotNull
  public CompletableFuture<Void> upload(@NotNull String hostId, @NotNull Project project, @NotNull ProgressIndicator parentIndicator) {
    final WebServerConfig config = RemoteDeploymentUtil.getHost(hostId);
    // For the default project or an unknown host, an already-completed future is returned, which
    // looks the same to the caller as a finished upload.
    if (project.isDefault() || config == null) {
      return CompletableFuture.completedFuture(null);
    }
    final PublishConfig publishConfig = PublishConfig.getInstance(project);
    // Uses the project's own publish config, so every mapping stored for the host takes part in
    // the upload.
    return RemoteDeploymentUtil.runUploadTask(project, config, publishConfig, parentIndicator);
  }

  @Override
  @NotNull
  public CompletableFuture<Void> upload(@NotNull String hostId, @NotNull Project project, @NotNull String localPath, @NotNull ProgressIndicator parentIndicator) throws IOException {
    final List<PathMappingSettings.PathMapping> pathMappings = getPathMapping(hostId, project);
    String deploymentPath = null;
    // The loop does not stop at the first match, so when several mappings accept the path the last
    // one in the list decides the remote path.
    for (PathMappingSettings.PathMapping p: pathMappings) {
      if (p.canReplaceLocal(localPath)) {
        deploymentPath = p.mapToRemote(localPath);
      }
    }
    // Also thrown for an unknown host, since getPathMapping then returns an empty list.
    if (deploymentPath == null) {
      throw new IOException("Cannot find mapped remote path for: " + localPath);
    }
    return upload(hostId, project, localPath, deploymentPath, parentIndicator);
   }

  @Override
  @NotNull
  public CompletableFuture<Void> upload(@NotNull String hostId, @NotNull Project project, @NotNull String localPath, @NotNull String remotePath, @NotNull ProgressIndicator parentIndicator) {
    WebServerConfig config = RemoteDeploymentUtil.getHost(hostId);
    if (project.isDefault() || config == null) {
      return CompletableFuture.completedFuture(null);
    }
    // Works on a copy whose root folder is "/" when the stored root is longer than one character.
    config = dropConfigRootPathToDefaultIfNeeded(config);

    // A throwaway PublishConfig not tied to the project, carrying only the single local-to-remote
    // mapping built below instead of the project's mappings.
    final PublishConfig publishConfig = new PublishConfig(null);
    DeploymentPathMapping mapping = new DeploymentPathMapping();
    mapping.setLocalPath(localPath);
    mapping.setDeployPath(remotePath);
    publishConfig.setPathMappingsSilently(hostId, Collections.singletonList(mapping));

    return RemoteDeploymentUtil.runUploadTask(project, config, publishConfig, parentIndicator);
  }


  @Override
  public CompletableFuture<Void> download(@NotNull String hostId,
                                          @NotNull Project project,
                                          @NotNull String remotePath,
                                          @NotNull String localPath,
                                          @NotNull ProgressIndicator parentIndicator) throws IOException {
    // No default-project check here, unlike upload; only an unknown host gives the completed
    // future.
    WebServerConfig webServerConfig = RemoteDeploymentUtil.getHost(hostId);
    if (webServerConfig == null) {
      return CompletableFuture.completedFuture(null);
    }

    // As in single-path upload, the root folder is reset on a copy before the transfer is set up.
    webServerConfig = dropConfigRootPathToDefaultIfNeeded(webServerConfig);

    final Deployable deployable = Deployable.create(webServerConfig, null);
    final RemoteConnection conn = RemoteDeploymentUtil.getConnection(project, deployable);
    // A null connection is reported as an IOException rather than a completed future.
    if (conn == null) {
      throw new IOException("connection error");
    }

    // AlwaysOverwrite.INSTANCE is passed as the overwrite policy for the download.
    return RemoteDeploymentUtil.downloadInternal(project, hostId, deployable, conn,
                                                 remotePath, localPath, AlwaysOverwrite.INSTANCE, parentIndicator);
  }

  /**
   * Returns a copy of the config with its root folder reset to "/" when the root folder is longer than one character,
   * otherwise the config itself.
   */
  private static WebServerConfig dropConfigRootPathToDefaultIfNeeded(@NotNull WebServerConfig host) {
    final String root = host.getFileTransferConfig().getRootFolder();
    // Example: a root of "/home/u" has length 7, so a clone gets "/"; a root of "/" or "" is
    // returned as is without copying.
    if (root.length() > 1) {
      // The clone is modified instead of the registered config, so the stored root folder stays
      // unchanged for other callers.
      host = host.clone();
      host.getFileTransferConfig().setRootFolder("/");
    }

    return host;
  }

  @Override
  public void subscribeForUploading(@NotNull Project project, @NotNull Set<String> hostIds) {
    // Subscription is delegated to the project's AutoUploadManager with the given host ids.
    AutoUploadManager.getInstance(project).subscribe(hostIds);
  }
}
