/*
 * Wraps the application-level RemoteDeployment service in static calls for the IDE's remote-host
 * code. Each call looks the service up again. Most calls return null or false, or do nothing, when
 * the service is absent; the transfer calls throw an IOException instead. Host records hold the
 * SSH config and the deployment config. A host's path mappings become a PathMapper whose remote
 * roots are placed under the host's root path. When a host has no mapping yet, one is created for
 * the project directory and stored. Uploads and downloads hand back a Future, and
 * waitForTransferOperation blocks on it so callers see a plain synchronous call.
 */
package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.remote.RemoteCredentials;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.util.AsyncProducer;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.PathMapper;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.PathMappingSettings.PathMapping;
import com.jetbrains.cidr.toolchains.OSType;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RemoteDeploymentHelper {

  /**
   * Holds only static methods, so the constructor is private and never called.
   */
  private RemoteDeploymentHelper() {
  }

  /**
   * getOrCreatePathMapper and isSyncNeeded call this before they touch path mappings, and fall
   * back to defaults when it is false.
   */
  public static boolean isRemoteDeploymentServiceAvailable() {
    return ApplicationManager.getApplication().getService(RemoteDeployment.class) != null;
  }

  /**
   * Same as the four-argument overload, with no extra consumer for the chosen path.
   */
  public static <Comp extends JComponent> void addBrowseRemoteHostAction(@NotNull @NlsContexts.DialogTitle String title,
                                                                         @NotNull ComponentWithBrowseButton<Comp> pathField,
                                                                         @NotNull AsyncProducer<RemoteCredentials> producer) {
    addBrowseRemoteHostAction(title, pathField, producer, null);
  }

  /**
   * Does nothing when the service is absent. The accessor tells the service how to write the
   * chosen path into the wrapped control. A JComboBox child gets the string-combobox accessor and
   * any other child the text-field accessor; both replace the whole text. pathConsumer is passed
   * through as given, null included.
   */
  public static <Comp extends JComponent> void addBrowseRemoteHostAction(@NotNull @NlsContexts.DialogTitle String title,
                                                                         @NotNull ComponentWithBrowseButton<Comp> pathField,
                                                                         @NotNull AsyncProducer<RemoteCredentials> producer,
                                                                         @Nullable Consumer<String> pathConsumer) {
    RemoteDeployment myRemoteDeploymentService = ApplicationManager.getApplication().getService(RemoteDeployment.class);
    if (myRemoteDeploymentService == null) return;

    TextComponentAccessor<? extends JComponent> accessor = TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT;
    if (pathField.getChildComponent() instanceof JComboBox) {
      accessor = TextComponentAccessor.STRING_COMBOBOX_WHOLE_TEXT;
    }
    myRemoteDeploymentService.addBrowseRemoteHostAction(title, pathField, pathField.getChildComponent(), accessor, producer, pathConsumer);
  }

  /**
   * Returns false both when the service is missing and when it reports no deployment config for
   * the host, so callers cannot tell the two cases apart.
   */
  public static boolean isDeploymentConfigAvailable(@NotNull String hostId) {
    RemoteDeployment myRemoteDeploymentService = ApplicationManager.getApplication().getService(RemoteDeployment.class);
    return myRemoteDeploymentService != null && myRemoteDeploymentService.isDeploymentConfigAvailable(hostId);
  }

  /**
   * Returns the id the service assigns to the new host. It returns null silently when the service
   * is missing, and null with a warning naming the SSH config when the service refuses the host.
   * The debug line prints the id even when it is null.
   */
  @Nullable
  public static String addRemoteHost(@NotNull String hostName, @NotNull SshConfig sshConfig) {
    RemoteDeployment myRemoteDeploymentService = ApplicationManager.getApplication().getService(RemoteDeployment.class);
    if (myRemoteDeploymentService == null) return null;

    String id = myRemoteDeploymentService.addRemoteHost(hostName, sshConfig);
    if (id == null) {
      RemoteHostUtil.LOG.warn("Cannot add new remote host: " + sshConfig.getName());
    }
    if (RemoteHostUtil.LOG.isDebugEnabled()) RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: add remote host: " + id);
    return id;
  }

  /**
   * Unlike most helpers here, a missing service is logged as a warning rather than ignored
   * silently.
   */
  public static void migrateToDedicatedServerGroup(@NotNull List<String> hostIds) {
    RemoteDeployment myRemoteDeploymentService = ApplicationManager.getApplication().getService(RemoteDeployment.class);
    if (myRemoteDeploymentService == null) {
      RemoteHostUtil.LOG.warn(("Remote deployment service is not available"));
      return;
    }
    
    myRemoteDeploymentService.migrateToDedicatedServerGroup(hostIds);
  }

  /**
   * Returns null without logging when the service is missing. When the service has no SSH config
   * for the host it also returns null, but logs a warning. checkConnection and getRemoteHost build
   * on this, so they see the same null.
   */
  @Nullable
  public static SshConfig getSshConfig(@NotNull String hostId) {
    RemoteDeployment myRemoteDeploymentService = ApplicationManager.getApplication().getService(RemoteDeployment.class);
    if (myRemoteDeploymentService == null) return null;

    SshConfig SshConfig = myRemoteDeploymentService.getSshConfig(hostId);
    if (SshConfig == null) RemoteHostUtil.LOG.warn("Empty sshConfig for host: " + hostId);
    if (RemoteHostUtil.LOG.isDebugEnabled()) RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: get sshConfig of host: " + hostId);
    return SshConfig;
  }

  /** Whether the host's stored credentials reach it; false, with no network check, when it has none. */
  public static boolean checkConnection(@NotNull String hostId) {
    RemoteCredentials credentials = getRemoteHost(hostId);
    return credentials != null && RemoteUtil.checkConnection(credentials);
  }

  /** The credentials of the host's SSH configuration; null when the host has none. */
  public static @Nullable RemoteCredentials getRemoteHost(@NotNull String hostId) {
    SshConfig sshConfig = getSshConfig(hostId);
    return sshConfig == null ? null : RemoteUtil.getCredentials(sshConfig);
  }

  /**
   * Calls the service directly, so it expects the service to be registered; check
   * isRemoteDeploymentServiceAvailable first when that is not known.
   */
  public static void updateRemoteHost(@NotNull String hostId,
                                      @NotNull SshConfig SshConfig) {
    if(RemoteHostUtil.LOG.isDebugEnabled()) RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: update host data: " + hostId);
        ApplicationManager.getApplication().getService(RemoteDeployment.class)
                .updateRemoteHost(hostId, SshConfig);
  }

  /**
   * Like the two-argument update, but it also passes the host's display name, and it equally
   * expects the service to be registered.
   */
  public static void updateRemoteHost(@NotNull String hostId, 
                                      @NotNull String hostName, 
                                      @NotNull SshConfig SshConfig) {
    if(RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: update host data: " + hostId + " " + hostName);
    }
    ApplicationManager.getApplication().getService(RemoteDeployment.class)
      .updateRemoteHost(hostId, hostName, SshConfig);
  }

  /**
   * The debug line comes before the service lookup, so it is logged even when the service is
   * absent. A refusal from the service only logs a warning; nothing is thrown.
   */
  public static void deleteRemoteHost(@NotNull String hostId) {
    if (RemoteHostUtil.LOG.isDebugEnabled()) RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: delete host: " + hostId);

    RemoteDeployment myRemoteDeploymentService = ApplicationManager.getApplication().getService(RemoteDeployment.class);
    if (myRemoteDeploymentService == null) return;

    boolean res = myRemoteDeploymentService.deleteRemoteHost(hostId);
    if (!res) RemoteHostUtil.LOG.warn("Cannot delete host: " + hostId);
  }

  /**
   * Returns null when the host has no mappings, and callers read null as having no mapping.
   * Otherwise it rewrites each returned mapping's remote root under the host's root path before
   * wrapping the list. For example, root "/srv" and remote root "work/app" give "/srv/work/app".
   */
  @Nullable
  public static PathMapper getPathMapper(@NotNull String hostId, @NotNull Project project) {
    List<PathMapping> pathMapping = getRemoteDeploymentService().getPathMapping(hostId, project);
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: get path-mapping by host: (" + hostId + ") " + pathMapping);
    }
    
    if (pathMapping.isEmpty()) return null;

    // A root of one character, such as "/", or an empty root is skipped. Prefixing with either
    // would leave the remote roots unchanged once canonicalized.
    String root = getRootPath(hostId);
    if (root.length() > 1) {
      for (PathMapping mapping : pathMapping) {
        String remoteRoot = FileUtil.toCanonicalPath(root + "/" + mapping.getRemoteRoot(), '/');
        mapping.setRemoteRoot(remoteRoot);
      }
    }
    return new PathMappingSettings(pathMapping);
  }

  /**
   * Passes the service's root path through unchanged, and calls the service directly, so the
   * service must be registered.
   */
  @NotNull
  public static String getRootPath(@NotNull String hostId) {
    RemoteDeployment myRemoteDeploymentService = ApplicationManager.getApplication().getService(RemoteDeployment.class);
    String rootPath = myRemoteDeploymentService.getRootPath(hostId);
    return rootPath;
  }

  /**
   * Reuses the host's stored mapping when there is one. Otherwise it needs projectDir to build a
   * single mapping from that directory to a remote temporary directory. It stores that mapping, so
   * the next call finds it through getPathMapper.
   */
  @NotNull
  public static PathMapper getOrCreatePathMapper(@Nullable String hostId,
                                                 @NotNull SshConfig sshConfig,
                                                 @Nullable Project project,
                                                 @Nullable File projectDir) {
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: create or get path-mapping for host: " + hostId);
    }
    // Without a host, a project or the deployment service there is nowhere to store a mapping, so
    // an empty mapper is returned.
    if (hostId == null || project == null || !isRemoteDeploymentServiceAvailable()) return EmptyPathMapper.INSTANCE;

    PathMapper existing = getPathMapper(hostId, project);
    if (existing != null) return existing;

    // With no existing mapping and no local directory there is nothing to map, so an empty mapper
    // is returned and nothing is stored.
    if (projectDir == null) return EmptyPathMapper.INSTANCE;

    // The credentials come from the sshConfig argument, not from the host's stored config.
    RemoteCredentials credentials = sshConfig.copyToCredentials();
    String remotePath;
    try {
      // In unit-test mode the path is built locally and the host is never contacted.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        remotePath = "/tmp/" + projectDir.getName();
      } else {
        remotePath = RemoteUtil.mktemp(credentials, OSType.LINUX.toOS(), true);
      }
    }
    catch (ExecutionException ex) {
      remotePath = "/tmp/" + projectDir.getName();
      RemoteHostUtil.LOG.warn(ex);
    }
    List<PathMapping> res = Collections.singletonList(
      new PathMapping(projectDir.getPath(), remotePath)
    );

    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: create path-mapping for host: (" + hostId + ") " + res);
    }

    // Persisting the mapping means later transfers and isSyncNeeded see the same remote location.
    getRemoteDeploymentService().setPathMapping(hostId, project, res);
    return new PathMappingSettings(res);
  }

  /**
   * Unlike most helpers here, this does no null check, so its callers depend on the service being
   * registered.
   */
  private static @NotNull RemoteDeployment getRemoteDeploymentService() {
    return ApplicationManager.getApplication().getService(RemoteDeployment.class);
  }

  /**
   * Throws an IOException when the service is missing. Otherwise it starts the transfer through
   * the service and blocks until the Future completes; a cancelled transfer returns normally. A
   * null sshConfig is passed through to the service as given.
   */
  public static void download(@NotNull String hostId,
                              @Nullable SshConfig sshConfig,
                              @NotNull Project project,
                              @NotNull String remotePath,
                              @NotNull String localPath,
                              @NotNull ProgressIndicator parentIndicator
  ) throws IOException {
    RemoteDeployment myRemoteDeploymentService = ApplicationManager.getApplication().getService(RemoteDeployment.class);
    if (myRemoteDeploymentService == null) {
      throw new IOException("Remote deployment service is disabled");
    }

    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: download: (" + hostId + ") " + remotePath + " -> " + localPath);
    }

    Future<?> future = myRemoteDeploymentService.download(hostId, sshConfig, project, remotePath, localPath, parentIndicator);
    waitForTransferOperation(future);
  }

  /** As the six-argument download, under the current progress indicator. */
  public static void download(@NotNull String hostId,
                              @Nullable SshConfig sshConfig,
                              @Nullable Project project,
                              @NotNull String remotePath,
                              @NotNull String localPath) throws IOException {
    download(hostId, sshConfig, project, remotePath, localPath, currentIndicator());
  }

  /** As the five-argument upload, under the current progress indicator. */
  public static void upload(@NotNull String hostId,
                            @NotNull Project project,
                            @NotNull String localPath,
                            @NotNull String remotePath) throws IOException {
    upload(hostId, project, localPath, remotePath, currentIndicator());
  }

  /**
   * When no progress task is running on this thread, an EmptyProgressIndicator is used. The
   * shorter download and upload overloads therefore still work outside a progress task.
   */
  private static @NotNull ProgressIndicator currentIndicator() {
    ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
    return indicator != null ? indicator : new EmptyProgressIndicator();
  }

  /**
   * Whether the remote file must be downloaded to be read locally: not when the local path is the project's own file
   * that the host's path mapping uploads to that very remote path, since the local copy is then the source.
   */
  public static boolean isSyncNeeded(@NotNull String hostId,
                                     @Nullable Project project,
                                     @NotNull String remotePath,
                                     @NotNull String localPath) {
    // Without a project or the service there is no mapping to consult, so the answer defaults to
    // downloading.
    if (project == null || !isRemoteDeploymentServiceAvailable()) return true;
    PathMapper mapper = getPathMapper(hostId, project);
    // Suppose the mapping sends "/home/me/app" to "/srv/app". Then local "/home/me/app/a.txt" with
    // remote "/srv/app/a.txt" needs no sync if the local file exists. A different remote path, a
    // local path outside the mapping, or a missing local file all give true.
    return mapper == null || !mapper.canReplaceLocal(localPath) || !remotePath.equals(mapper.convertToRemote(localPath)) ||
           !new File(localPath).exists();
  }

  /**
   * Mirrors download: it throws an IOException when the service is missing, then starts the upload
   * and blocks on the returned Future.
   */
  public static void upload(@NotNull String hostId,
                            @NotNull Project project,
                            @NotNull String localPath,
                            @NotNull String remotePath,
                            @NotNull ProgressIndicator parentIndicator) throws IOException {
    RemoteDeployment myRemoteDeploymentService = ApplicationManager.getApplication().getService(RemoteDeployment.class);
    if (myRemoteDeploymentService == null) {
      throw new IOException("Remote deployment service is disabled");
    }

    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: upload: (" + hostId + ") " + localPath + " -> " + remotePath);
    }

    Future<?> future = myRemoteDeploymentService.upload(hostId, project, localPath, remotePath, parentIndicator);
    waitForTransferOperation(future);
  }

  /**
   * Blocks until the transfer finishes. A cancelled transfer is logged and returns normally; any
   * other failure, an interrupt included, is rethrown as an IOException.
   */
  public static void waitForTransferOperation(@NotNull Future<?> future) throws IOException {
    try {
      future.get();
    }
    catch (CancellationException | InterruptedException | java.util.concurrent.ExecutionException e) {
      // Setting the interrupt flag again keeps the interrupt visible to callers after it is
      // wrapped in an IOException.
      if (e instanceof InterruptedException) Thread.currentThread().interrupt();
      // A cancellation, even one wrapped inside another exception, is only logged at debug level.
      // Every other failure is rethrown.
      if (ExceptionUtil.causedBy(e, CancellationException.class)) {
        if (RemoteHostUtil.LOG.isDebugEnabled()) {
          RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: Transfer operation was canceled");
        }
      } else {
        throw new IOException(e);
      }
    }
  }

  /** Makes the deployment configurations of these hosts transfer files with rsync; without the service nothing happens. */
  public static void enableRsyncForConfigs(@NotNull List<String> hostIds) {
    RemoteDeployment myRemoteDeploymentService = ApplicationManager.getApplication().getService(RemoteDeployment.class);
    // An empty list returns before the service is called.
    if (myRemoteDeploymentService == null || hostIds.isEmpty()) return;
    myRemoteDeploymentService.enableRsyncForConfigs(hostIds);
  }

  /**
   * Browses the remote host the supplied credentials reach and puts the chosen path into the
   * field. The remote file browser belongs to the deployment plugin, which is not here: without it
   * nothing is chosen.
   */
  public static @NotNull java.awt.event.ActionListener getBrowseRemoteActionListener(
    @NotNull javax.swing.JTextField field,
    @NotNull com.intellij.openapi.ui.TextComponentAccessor<javax.swing.JTextField> accessor,
    @NotNull @NlsContexts.DialogTitle String title,
    @NotNull com.intellij.util.Consumer<com.intellij.util.Consumer<com.intellij.remote.RemoteCredentials>> credentialsSupplier,
    @NotNull com.intellij.util.Consumer<String> onChosen) {
    // Each action event asks the supplier for credentials again. With non-null credentials, only
    // an info line naming the host is logged.
    return e -> credentialsSupplier.consume(credentials -> {
      if (credentials != null) RemoteHostUtil.LOG.info("No remote file browser for " + credentials.getHost());
    });
  }

  /** The host's path mapping when it maps the project directory; null when it does not. */
  public static @Nullable PathMapper getPathMapper(@NotNull String hostId, @NotNull Project project, @NotNull String projectDir) {
    PathMapper mapper = getPathMapper(hostId, project);
    // The mapper is returned only when it can map the given project directory to a remote path;
    // otherwise the result is null, as when the host has no mapping at all.
    return mapper != null && mapper.canReplaceLocal(projectDir) ? mapper : null;
  }
}
