package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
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

/**
 * A helper class that provides limited access to methods of a remote host service deployment-associated code.
 * These methods allow to add a widget that provides a consistent way to set up SSH Remote Host connection via GLOBAL SSH connections.
 */
public final class RemoteDeploymentHelper {
  /**
   * Static-only helper; the private constructor keeps it from being instantiated.
   */
  private RemoteDeploymentHelper() {
  }

  /**
   * The remote deployment service is optional, so callers can check this before showing
   * remote-host UI. Most methods below return early without it.
   */
  public static boolean isRemoteDeploymentServiceAvailable() {
    return ApplicationManager.getApplication().getService(RemoteDeployment.class) != null;
  }

  /**
   * Adds a browse remote host action on the specified text component.
   * The text component gets a new button added that shows the standard dialog to set up SSH Remote Host connection via GLOBAL SSH
   * connections and write the file path on the remote machine in the text area
   *
   * @param title the title of the dialog displayed.
   * @param pathField the text component, in which user enters a path to a file on the remote host
   * @param producer the instance's implementations of credentials producer
   */
  public static <Comp extends JComponent> void addBrowseRemoteHostAction(@NotNull @NlsContexts.DialogTitle String title,
                                                                         @NotNull ComponentWithBrowseButton<Comp> pathField,
                                                                         @NotNull AsyncProducer<RemoteCredentials> producer) {
    addBrowseRemoteHostAction(title, pathField, producer, null);
  }

  /**
   * Adds a browse remote host action on the specified text component.
   * The text component gets a new button added that shows the standard dialog to set up SSH Remote Host connection via GLOBAL SSH
   * connections and write the file path on the remote machine in the text area
   *
   * @param title the title of the dialog displayed.
   * @param pathField the text component, in which user enters a path to a file on the remote host
   * @param producer the instance's implementations of credentials producer
   * @param pathConsumer a callback to be executed on selected remote host
   */
  public static <Comp extends JComponent> void addBrowseRemoteHostAction(@NotNull @NlsContexts.DialogTitle String title,
                                                                         @NotNull ComponentWithBrowseButton<Comp> pathField,
                                                                         @NotNull AsyncProducer<RemoteCredentials> producer,
                                                                         @Nullable Consumer<String> pathConsumer) {
    RemoteDeployment deployment = ApplicationManager.getApplication().getService(RemoteDeployment.class);
    // Without the deployment service the field is left as it is, with no browse button added.
    if (deployment == null) return;
    // A combo box child needs the combo-box accessor; any other child is treated as a text field,
    // and in both cases the whole text is read and written.
    TextComponentAccessor<? extends JComponent> accessor = pathField.getChildComponent() instanceof JComboBox
                                                           ? TextComponentAccessor.STRING_COMBOBOX_WHOLE_TEXT
                                                           : TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT;
    deployment.addBrowseRemoteHostAction(title, pathField, pathField.getChildComponent(), accessor, producer, pathConsumer);
  }

  public static boolean checkConnection(@NotNull String hostId) {
    RemoteCredentials credentials = getRemoteHost(hostId);
    // Fails fast, without any network check, when the host id has no stored credentials.
    return credentials != null && RemoteUtil.checkConnection(credentials);
  }

  /**
   * Returns credentials for the specified remote host identifier.
   *
   * @param hostId a remote host identifier
   */
  @Nullable
  public static RemoteCredentials getRemoteHost(@NotNull String hostId) {
    RemoteDeployment deployment = ApplicationManager.getApplication().getService(RemoteDeployment.class);
    if (deployment == null) return null;
    final RemoteCredentials credentials = deployment.getRemoteHost(hostId);
    // A missing host is only logged, and null is still returned to the caller.
    if (credentials == null) {
      RemoteHostUtil.LOG.warn("Empty credentials for host: " + hostId);
    }
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: get credentials of host: " + hostId);
    }
    return credentials;
  }

  /**
   * Adds a new remote host configuration to persistence storage.
   * After that the new host will be available in the drop down list of all known remote hosts.
   *
   * @param hostName  a new host name
   * @param sshConfig an sshConfig for the new host
   */
  @Nullable
  public static String addRemoteHost(@NotNull String hostName, @NotNull SshConfig sshConfig) {
    RemoteDeployment deployment = ApplicationManager.getApplication().getService(RemoteDeployment.class);
    if (deployment == null) return null;
    final String hostId = deployment.addRemoteHost(hostName, sshConfig);
    // A null id means the host was not stored; the caller gets null either way, whether the
    // service is missing or the add failed.
    if (hostId == null) {
      RemoteHostUtil.LOG.warn("Cannot add new remote host: " + sshConfig.getName());
    }
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: add remote host: " + hostId);
    }
    return hostId;
  }

  /**
   * Returns an sshConfig for the specified remote host identifier.
   * @param hostId - a remote host identifier
   */
  @Nullable
  public static SshConfig getSshConfig(@NotNull String hostId) {
    RemoteDeployment deployment = ApplicationManager.getApplication().getService(RemoteDeployment.class);
    if (deployment == null) return null;
    final SshConfig sshConfig = deployment.getSshConfig(hostId);
    if (sshConfig == null) {
      RemoteHostUtil.LOG.warn("Empty sshConfig for host: " + hostId);
    }
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: get sshConfig of host: " + hostId);
    }
    return sshConfig;
  }

  /**
   * Updates data for the specified remote host.
   *
   * @param hostId    a remote host identifier
   * @param sshConfig updated sshConfig
   */
  public static void updateRemoteHost(@NotNull String hostId, @NotNull SshConfig sshConfig) {
    RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: update host data: " + hostId);
    // Unlike the lookups, this does not check for a missing service, so it fails when remote
    // deployment is unavailable.
    ApplicationManager.getApplication().getService(RemoteDeployment.class).updateRemoteHost(hostId, sshConfig);
  }

  /**
   * Updates data for the specified remote host and changes it's display name.
   *
   * @param hostId    a remote host identifier
   * @param hostName  a new host name
   * @param sshConfig updated sshConfig
   */
  public static void updateRemoteHost(@NotNull String hostId, @NotNull String hostName, @NotNull SshConfig sshConfig) {
    RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: update host data: " + hostId + " " + hostName);
    // Also needs the deployment service to be present.
    ApplicationManager.getApplication().getService(RemoteDeployment.class).updateRemoteHost(hostId, hostName, sshConfig);
  }

  /**
   * Deletes specified remote host configuration.
   *
   * @param hostId a remote host identifier
   */
  public static void deleteRemoteHost(@NotNull String hostId) {
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: delete host: " + hostId);
    }
    RemoteDeployment deployment = ApplicationManager.getApplication().getService(RemoteDeployment.class);
    if (deployment == null) return;
    // A failed delete is logged only, and the caller is not told.
    boolean isSuccess = deployment.deleteRemoteHost(hostId);
    if (!isSuccess) {
      RemoteHostUtil.LOG.warn("Cannot delete host: " + hostId);
    }
  }

  /**
   * Returns a path mapper instance for the specified host and project.
   *
   * @param hostId  a remote host identifier
   * @param project a project instance
   */
  @Nullable
  public static PathMapper getPathMapper(@NotNull String hostId, @NotNull Project project) {
    // Also assumes the service is present. An empty mapping list gives null, which lets
    // getOrCreatePathMapper go on to build a default mapping.
    final List<PathMappingSettings.PathMapping> mapping =
      ApplicationManager.getApplication().getService(RemoteDeployment.class).getPathMapping(hostId, project);
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: get path-mapping by host: (" + hostId + ") " + mapping);
    }
    if (mapping.isEmpty()) return null;
    final String rootPath = getRootPath(hostId);
    // A root of length 0 or 1 (for example "" or "/") adds nothing, so remote roots are kept as
    // they are. Otherwise each remote root is prefixed and canonicalized, e.g. root "/home/u" with
    // remote root "proj" gives "/home/u/proj".
    if (rootPath.length() > 1) {
      for (PathMappingSettings.PathMapping m : mapping) {
        final String remoteRoot = FileUtil.toCanonicalPath(rootPath + '/' + m.getRemoteRoot(), '/');
        // This changes the mapping objects returned by the service in place.
        m.setRemoteRoot(remoteRoot);
      }
    }
    return new PathMappingSettings(mapping);
  }

  /**
   * Returns a root path for the specified host
   * @param hostId - remote host identifier
   */
  @NotNull
  public static String getRootPath(@NotNull String hostId) {
    return ApplicationManager.getApplication().getService(RemoteDeployment.class).getRootPath(hostId);
  }

  /**
   * Creates a new path-mapping settings for the specified host and project or return an existing path mapping
   */
  @NotNull
  public static PathMapper getOrCreatePathMapper(@Nullable String hostId, @Nullable Project project, @Nullable File projectDir) {
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: create or get path-mapping for host: " + hostId);
    }
    // Each missing input gives the empty mapper rather than null, so callers never need a null
    // check.
    if (hostId == null) return EmptyPathMapper.INSTANCE;
    if (project == null) return EmptyPathMapper.INSTANCE;
    if (!isRemoteDeploymentServiceAvailable()) return EmptyPathMapper.INSTANCE;
    final PathMapper pathMapper = getPathMapper(hostId, project);
    // A stored mapping wins, so a new temp directory is created only the first time.
    if (pathMapper != null) return pathMapper;
    if (projectDir == null) return EmptyPathMapper.INSTANCE;
    final RemoteCredentials credentials = getRemoteHost(hostId);
    if (credentials == null) {
      RemoteHostUtil.LOG.warn("Empty credentials for host: " + hostId);
      return EmptyPathMapper.INSTANCE;
    }
    String tmpDir;
    try {
      // Creates a fresh temp directory on the host, which is assumed to run Linux.
      tmpDir = RemoteUtil.mktemp(credentials, OSType.LINUX, true);
    }
    catch (ExecutionException e) {
      // If mktemp fails, this falls back to a fixed path named after the local project directory,
      // e.g. "/tmp/myproj".
      tmpDir = "/tmp/" + projectDir.getName();
      RemoteHostUtil.LOG.warn(e);
    }
    final List<PathMappingSettings.PathMapping> mapping = Collections.singletonList(new PathMappingSettings.PathMapping(projectDir
                                                                                                                          .getPath(),
                                                                                                                        tmpDir));
    final RemoteDeployment deploymentService = ApplicationManager.getApplication().getService(RemoteDeployment.class);
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: create path-mapping for host: (" + hostId + ") " + mapping);
    }
    // The new mapping is saved for the host and project, so the next call returns it through
    // getPathMapper.
    deploymentService.setPathMapping(hostId, project, mapping);
    return new PathMappingSettings(mapping);
  }

  /**
   * Downloads specified remote file to the local server.
   *
   * @param hostId id of the remote host from where the file will be copied
   * @param project current project instance
   * @param remotePath remote file path
   * @param localPath local path for copying
   * @param parentIndicator progress indicator instance
   *
   * @throws IOException if an I/O error occurs
   */
  public static void download(@NotNull String hostId, @NotNull Project project, @NotNull String remotePath, @NotNull String localPath, @NotNull ProgressIndicator parentIndicator) throws IOException {
    RemoteDeployment remoteDeployment = ApplicationManager.getApplication().getService(RemoteDeployment.class);
    // Unlike the lookups, transfers report a missing service as an exception instead of returning
    // quietly.
    if (remoteDeployment == null) throw new IOException("Remote deployment service is disabled");
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: download: (" + hostId + ") " + remotePath + " -> " + localPath);
    }
    final Future<?> future = remoteDeployment.download(hostId, project, remotePath, localPath, parentIndicator);
    // Blocks the calling thread until the transfer finishes. Transfer failures are rethrown as
    // IOException.
    waitForTransferOperation(future);
  }

  /**
   * Uploads the specified local file to the remote host.
   *
   * @param hostId id of the remote host to where the file should be copied
   * @param project current project instance
   * @param localPath local path of the file to copy to remote host
   * @param remotePath remote file path
   * @param parentIndicator progress indicator instance
   *
   * @throws IOException if an I/O error occurs
   */
  public static void upload(@NotNull String hostId, @NotNull Project project, @NotNull String localPath, @NotNull String remotePath, @NotNull ProgressIndicator parentIndicator) throws IOException {
    RemoteDeployment remoteDeployment = ApplicationManager.getApplication().getService(RemoteDeployment.class);
    if (remoteDeployment == null) throw new IOException("Remote deployment service is disabled");
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: upload: (" + hostId + ") " + localPath + " -> " + remotePath);
    }
    final Future<?> future = remoteDeployment.upload(hostId, project, localPath, remotePath, parentIndicator);
    waitForTransferOperation(future);
  }

  /**
   * Waits for the future. A cancellation, whether direct or as a cause, is logged only at debug
   * level and returns normally; anything else is rethrown as an IOException. An interrupt restores
   * the thread's interrupt flag.
   */
  public static void waitForTransferOperation(@NotNull Future<?> future) throws IOException {
    try {
      future.get();
    }
    catch (CancellationException | InterruptedException | java.util.concurrent.ExecutionException ce) {
      if (ce instanceof InterruptedException) Thread.currentThread().interrupt();
      if (ExceptionUtil.causedBy(ce, CancellationException.class)) {
        if (RemoteHostUtil.LOG.isDebugEnabled()) {
          RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: Transfer operation was canceled");
        }
      }
      else {
        throw new IOException(ce);
      }
    }
  }
}
