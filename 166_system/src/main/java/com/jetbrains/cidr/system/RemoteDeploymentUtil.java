/*
 * Helpers that build SFTP deployment server settings from remote credentials, convert between the
 * two path-mapping types, and run uploads and downloads as background transfer tasks. Uploads and
 * downloads each wrap an AbstractTransferTask, whose operation list comes from a recursive
 * directory walk in PathProcessor. The walk can also plan deletions of target items missing from
 * the source. runTaskAsynchronously starts a task on the event thread and returns the task's
 * CompletableFuture at once. That future is completed by the task's lifecycle callbacks, and
 * cancelling the caller's parent indicator stops the task.
 */
package com.jetbrains.cidr.system;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.TaskInfo;
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ex.ProgressIndicatorEx;
import com.intellij.remote.AuthType;
import com.intellij.remote.RemoteCredentials;
import com.intellij.ssh.interaction.ConnectionOwner;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.system.remote.CredentialsDeployable;
import com.jetbrains.plugins.webDeployment.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.DeploymentConfigChangeListener;
import com.jetbrains.plugins.webDeployment.DeploymentMode;
import com.jetbrains.plugins.webDeployment.DeploymentPathChecker;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils.ErrorsAndExclusions;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.IgnoreOverwritingStrategy;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.TransferTask;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.actions.PublishActionUtil;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.RemoteCredentialsVerifiableHolder;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager;
import com.jetbrains.plugins.webDeployment.ui.FileTransferToolWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteDeploymentUtil {
  /**
   * Placeholder URL set on every server made by createSftpWebServerConfig, so the server config
   * never has an empty URL.
   */
  private static final String NOT_EMPTY_URL = "http:///";

  /**
   * @param hostId id of host to find
   * @return deployment server by given id
   */
  @Nullable
  public static WebServerConfig getHost(@NotNull String hostId) {
    // Looks the server up in the application-wide manager (null project), so project-level servers
    // are not considered by this lookup.
    final GroupedServersConfigManager remoteHostManager = GroupedServersConfigManager.getInstance(null);
    final WebServerConfig host = remoteHostManager.findServer(hostId);
    if (host == null) {
      // A missing host is only logged at debug level; callers must handle the null return
      // themselves.
      RemoteHostUtil.LOG.debug("Cannot find host by id: " + hostId);
    }
    return host;
  }

  @NotNull
  public static WebServerConfig createSftpWebServerConfig(@NotNull String hostName, @NotNull RemoteCredentials credentials) {
    // Allocates a fresh id for each call, so two calls with the same host name produce two
    // distinct servers.
    return createSftpWebServerConfig(credentials, hostName, WebServerConfig.getNextId());
  }

  @NotNull
  public static WebServerConfig createSftpWebServerConfig(@NotNull RemoteCredentials credentials,
                                                          @NotNull String hostName,
                                                          @NotNull String hostId) {
    WebServerConfig host = new WebServerConfig(hostId);
    // The id is appended so that servers for the same host name still get distinct names, e.g.
    // host "build" with id "7" becomes "build (7)".
    String uniqueName = hostName + " (" + hostId + ")";
    // Marks the server as application-level rather than belonging to one project.
    host.setIsProjectLevel(false);
    host.setName(uniqueName);
    host.setUrl(NOT_EMPTY_URL);

    FileTransferConfig fileTransferConfig = createTransferConfig(credentials);
    host.setFileTransferConfig(fileTransferConfig);
    return host;
  }

  @NotNull
  public static FileTransferConfig createTransferConfig(@NotNull RemoteCredentials credentials) {
    // The credentials are copied into a new holder, so later changes to the caller's credentials
    // object do not reach the created config.
    RemoteCredentialsVerifiableHolder remoteCredentialsVerifiableHolder = new RemoteCredentialsVerifiableHolder();
    remoteCredentialsVerifiableHolder.copyFrom(credentials);
    FileTransferConfig fileTransferConfig = new FileTransferConfig(remoteCredentialsVerifiableHolder);
    // Access is always SFTP here; the auth type is taken from the credentials so password and
    // key-pair logins are kept apart.
    fileTransferConfig.setAccessType(AccessType.SFTP);
    fileTransferConfig.setAuthType(credentials.getAuthType());
    return fileTransferConfig;
  }

  // Stores the given credentials in the deployment credential storage of the host.
  public static void publishCredentials(@NotNull WebServerConfig remoteHost, @NotNull RemoteCredentials credentials) {
    // Credentials are written through a Deployable wrapper of the host rather than through the
    // WebServerConfig directly.
    Deployable settingsDeployable = Deployable.create(remoteHost);
    // means we are not going to save password/passphrase
    AuthType authType = credentials.getAuthType();
    // The secret is kept in memory only when the user chose not to store it for the active auth
    // type. For example, PASSWORD with isStorePassword false gives true, KEY_PAIR with
    // isStorePassphrase true gives false, and any other auth type gives false.
    boolean memoryOnly = (authType == AuthType.PASSWORD && !credentials.isStorePassword()) ||
                         (authType == AuthType.KEY_PAIR && !credentials.isStorePassphrase());
    settingsDeployable.setCredentials(CredentialsDeployable.createCredentials(credentials), memoryOnly, true, true);
  }

  @NotNull
  public static DeploymentPathMapping convert(@NotNull PathMappingSettings.PathMapping mapping) {
    // Local root maps to the local path and remote root maps to the deploy path; no other mapping
    // fields are set.
    DeploymentPathMapping deploymentMapping = new DeploymentPathMapping();
    deploymentMapping.setLocalPath(mapping.getLocalRoot());
    deploymentMapping.setDeployPath(mapping.getRemoteRoot());
    return deploymentMapping;
  }

  @Nullable
  public static PathMappingSettings.PathMapping convert(@NotNull DeploymentPathMapping mapping) {
    // A deployment mapping with either side unset has no equivalent, so null is returned instead
    // of a half-filled mapping.
    if (mapping.getLocalPath() == null || mapping.getDeployPath() == null) return null;
    return new PathMappingSettings.PathMapping(mapping.getLocalPath(), mapping.getDeployPath());
  }

  public static CompletableFuture<Void> runUploadTask(@NotNull Project project,
                                                      @NotNull WebServerConfig webServerConfig,
                                                      @NotNull PublishConfig publishConfig,
                                                      @NotNull ProgressIndicator parentIndicator) {
    Deployable server = Deployable.create(webServerConfig);

    String title = WDBundle.message("upload.to", StringUtil.notNullize(server.getName()));
    // Collects one local root per mapping of this server; mapNotNull drops mappings whose local
    // path is not found in the local file system, so the root list may be shorter than the mapping
    // list or empty.
    List<VirtualFile> roots = ContainerUtil.mapNotNull(publishConfig.getPathMappings(webServerConfig.getId()),
                                                       mapping -> LocalFileSystem.getInstance().findFileByPath(mapping.getLocalPath()));

    UploadTask transferTask = new UploadTask(project, publishConfig, server, title, roots);
    // Writes the task title to the file transfer tool window before the task is scheduled, using
    // the project's trace level.
    FileTransferToolWindow.printWithTimestamp(project, server, title, ConsoleViewContentType.SYSTEM_OUTPUT, publishConfig.getTraceLevel());
    return runTaskAsynchronously(transferTask, parentIndicator);
  }

  /**
   * Upload task: its operation list comes from scanning the resolved local roots, and it passes
   * true as the server-side-modification flag to the base task.
   */
  private static class UploadTask extends AbstractTransferTask {
    private final List<VirtualFile> myRoots;

    UploadTask(@NotNull Project project,
               @NotNull PublishConfig publishConfig,
               @NotNull Deployable server,
               @NotNull String title,
               @NotNull List<VirtualFile> roots) {
      // A new connection owner is created per task; the three true flags are update-local-history,
      // background and cancellable, in the order of AbstractTransferTask's constructor.
      super(project, ConnectionOwnerFactory.createConnectionOwner(project), true, publishConfig, server, title, true, true, true,
            ProjectDeploymentRevisionTracker.getInstance(project));
      myRoots = roots;
    }

    @Override
    protected ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
      // Delegates the whole scan of the roots to the deployment plugin's publish helper.
      return PublishActionUtil.scanFiles(context, myRoots);
    }
  }

  public static void notifyDeploymentConfigChanged() {
    Application app = ApplicationManager.getApplication();
    // Publishing is deferred to the event thread via invokeLater, so listeners run there and later
    // than this call, not inside it.
    app.invokeLater(() -> app.getMessageBus().syncPublisher(WebDeploymentTopics.DEPLOYMENT_CONFIG).deploymentConfigChanged());
  }

  /**
   * Downloads one remote path into one local path over an already open connection, using the
   * project's publish config and a one-off mapping built from the two paths.
   */
  public static CompletableFuture<Void> downloadInternal(@NotNull Project project,
                                                         @NotNull Deployable server,
                                                         @NotNull RemoteConnection connection,
                                                         @NotNull String remotePath,
                                                         @NotNull String localPath,
                                                         @NotNull IgnoreOverwritingStrategy ignoreOverwritingStrategy,
                                                         @NotNull ProgressIndicator parentIndicator) {
    PublishConfig publishConfig = PublishConfig.getInstance(project);
    String title = WDBundle.message("download.from", server.getName());
    FileTransferToolWindow.printWithTimestamp(project, server, title, ConsoleViewContentType.SYSTEM_OUTPUT, publishConfig.getTraceLevel());
    // Temporary mapping that covers exactly the requested remote-to-local pair; PathProcessor uses
    // it to map each child below the source.
    final DeploymentPathMapping deploymentMapping = new DeploymentPathMapping();
    deploymentMapping.setDeployPath(remotePath);
    deploymentMapping.setLocalPath(localPath);
    // Passes false as the server-side-modification flag, so PathProcessor treats the remote side
    // as the source and the local side as the target.
    AbstractTransferTask task = new AbstractTransferTask(project, ConnectionOwnerFactory.createConnectionOwner(project), false,
                                                         publishConfig, server, title,
                                                         true, true, true, ProjectDeploymentRevisionTracker.getInstance(project)) {
      @Override
      protected ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
        // The caller's overwrite strategy is set on the context before any operations are planned,
        // so it applies to every operation this walk produces.
        context.setIgnoreOverwritingStrategy(ignoreOverwritingStrategy);
        FileObject source = connection.resolveFile(remotePath);
        FileObject target = DeploymentPathUtils.getLocalFile(localPath);
        List<TransferOperation> result = new ArrayList<>();
        // Refreshes the remote source before the walk begins, which PathProcessor.process also
        // does for each path it visits.
        DeploymentPathUtils.refreshRemoteFile(source, context);
        // Collects the planned operations into result and returns the errors and exclusions met on
        // the way.
        ErrorsAndExclusions errors = new PathProcessor(context, result).processPath(source, target, deploymentMapping);
        return new ResultWithErrors(result, errors);
      }

      @Override
      protected RemoteConnection getExistingConnection() {
        // Hands back the caller's connection so the task does not open a new one; the caller keeps
        // ownership of it.
        return connection;
      }
    };
    return runTaskAsynchronously(task, parentIndicator);
  }

  @Nullable
  public static RemoteConnection getConnection(@NotNull Project project, @NotNull Deployable deployable) throws FileSystemException {
    // Returns null when no connection manager is available; otherwise the connection is opened for
    // a fresh project connection owner with the progress title "Getting files".
    RemoteConnectionManager manager = RemoteConnectionManager.getInstance();
    if (manager == null) return null;
    return manager.openConnection(ConnectionOwnerFactory.createConnectionOwner(project), "Getting files", deployable,
                                  FileTransferConfig.Origin.Default, null, null);
  }

  @NotNull
  private static CompletableFuture<Void> runTaskAsynchronously(@NotNull AbstractTransferTask task, @NotNull ProgressIndicator parentIndicator) {
    // Indicator creation and task start are deferred to the event thread via invokeLater.
    ApplicationManager.getApplication().invokeLater(() -> {
      BackgroundableProcessIndicator pi = new BackgroundableProcessIndicator(task);
      // The delegate links the parent indicator to this task's indicator. When the task checks for
      // cancellation and the parent is cancelled, pi is cancelled too and the exception is
      // rethrown, so the task stops and its onCancel completes the future. Every other delegate
      // method is a no-op from the stub, so the parent gets no text or fraction updates.
      pi.addStateDelegate(new ProgressIndicatorStub() {
        @Override
        public void checkCanceled() throws ProcessCanceledException {
          try {
            parentIndicator.checkCanceled();
          }
          catch (ProcessCanceledException e) {
            pi.cancel();
            throw e;
          }
        }
      });
      ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, pi);
    });
    return task.getResult();
  }

  /**
   * No-op ProgressIndicatorEx whose methods do nothing or return false, null, 0 or NON_MODAL.
   * Subclasses override only what they need, as runTaskAsynchronously does with checkCanceled.
   */
  private static class ProgressIndicatorStub implements ProgressIndicatorEx {
    @Override
    public void checkCanceled() throws ProcessCanceledException {

    }

    @Override
    public boolean isCanceled() {
      return false;
    }

    /**
     * Declared final, so subclasses cannot make cancelling this stub do anything.
     */
    public final void cancel() {

    }

    @Override
    public void addStateDelegate(@NotNull ProgressIndicatorEx delegate) {

    }

    @Override
    public void finish(@NotNull TaskInfo task) {

    }

    @Override
    public boolean isFinished(@NotNull TaskInfo task) {
      return false;
    }

    @Override
    public boolean wasStarted() {
      return false;
    }

    @Override
    public void processFinish() {

    }

    @Override
    public void initStateFrom(@NotNull ProgressIndicator indicator) {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isRunning() {
      return false;
    }

    @Override
    public void setText(String text) {

    }

    @Override
    public String getText() {
      return null;
    }

    @Override
    public void setText2(String text) {

    }

    @Override
    public String getText2() {
      return null;
    }

    @Override
    public double getFraction() {
      return 0;
    }

    @Override
    public void setFraction(double fraction) {

    }

    @Override
    public void pushState() {

    }

    @Override
    public void popState() {

    }

    @Override
    public boolean isModal() {
      return false;
    }

    @NotNull
    @Override
    public ModalityState getModalityState() {
      return ModalityState.NON_MODAL;
    }

    @Override
    public void setModalityProgress(@Nullable ProgressIndicator modalityProgress) {

    }

    @Override
    public boolean isIndeterminate() {
      return false;
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {

    }

    @Override
    public boolean isPopupWasShown() {
      return false;
    }

    @Override
    public boolean isShowing() {
      return false;
    }
  }

  /**
   * Walks a source tree against its target tree and appends the TransferOperations needed to bring
   * the target in line, using the context's deployment mode. One processor is meant for one walk
   * into one result list; the checker remembers visited paths across the walk.
   */
  public static class PathProcessor {

    private final ExecutionContext myContext;
    
    private final List<TransferOperation> myResult;

    /**
     * Remembers the file objects already processed so a path reached twice, such as through a
     * symlink cycle, is reported instead of walked again.
     */
    private final DeploymentPathChecker myChecker = new DeploymentPathChecker();

    public PathProcessor(ExecutionContext context, List<TransferOperation> result) {
      myContext = context;
      myResult = result;
    }

    /**
     * Entry point: resets the duplicate checker so a reused processor starts clean, and queries
     * target existence once for the root.
     */
    public ErrorsAndExclusions processPath(FileObject source, FileObject target, DeploymentPathMapping mapping) throws FileSystemException {
      myChecker.initProcessing();

      final boolean targetExists = target.exists();
      // Below the root, a child's "target exists" flag is not queried; it is derived from the
      // parent's type being anything other than IMAGINARY.
      return process(source, target, targetExists, mapping);
    }

    private ErrorsAndExclusions process(FileObject source, FileObject target, boolean targetExists, DeploymentPathMapping mapping) throws FileSystemException {
      // An unsupported name stops this path with a single error before any file system access.
      final String errorMessage = DeploymentPathUtils.getErrorMessageForUnsupportedName(source.getName(), myContext.getServer());
      if (errorMessage != null) {
        return ErrorsAndExclusions.reportErrors(Collections.singletonList(errorMessage));
      }
      DeploymentPathUtils.refreshRemoteFile(source, myContext);
      final ErrorsAndExclusions errorsAndExclusions = new ErrorsAndExclusions();
      // A path already seen in this walk ends the branch with the duplicate error, which prevents
      // endless recursion through cyclic links.
      if (errorsAndExclusions.addAll(storeCheckAndReportDuplicatePath(source))) return errorsAndExclusions;
      // Checked once per visited path, so cancellation takes effect between entries of a large
      // tree.
      myContext.getProgressIndicator().checkCanceled();
      // When the server is being modified the source is local, so the local path is used for
      // exclusion checks and progress text; otherwise the server's presentable path is used.
      String sourcePath = myContext.isServerSideModification() ? DeploymentPathUtils.getLocalPath(source) : myContext.getServer().getPresentablePath(source);
      myContext.getProgressIndicator().setText(WDBundle.message("collecting.files.0", sourcePath));
      // A source excluded by name produces no operations and no error.
      if (myContext.getConfig().isExcludedByName(sourcePath)) {
        return errorsAndExclusions;
      }
      DeploymentMode mode = myContext.getDeploymentMode();
      // A missing source, a plain file and anything else (treated as a folder) each go to a
      // different deployment mode callback; only the folder branch recurses.
      if (!source.exists()) {
        mode.sourceNotExist(target, myContext, myResult, true);
      }
      else if (source.getType() == FileType.FILE) {
        mode.sourceIsFile(source, target, myContext, myResult);
      }
      else {
        // No CreateFolder is added when the target is already a folder, or when empty directories
        // are not created and no folder permissions are set (-1). For example, with
        // createEmptyDirectories false and permissions -1, a missing target folder is not created
        // here.
        if ((!myContext.getConfig().isCreateEmptyDirectories() && myContext.getConfig().getFolderPermissions() == -1) ||
            DeploymentPathUtils.getType(target, targetExists) == FileType.FOLDER) {
          // An existing target folder on the server still gets a ChangePermissions operation when
          // folder permissions are configured.
          if (myContext.isServerSideModification() &&
              DeploymentPathUtils.getType(target, targetExists) == FileType.FOLDER &&
              myContext.getConfig().getFolderPermissions() != -1) {
            myResult.add(new TransferOperation.ChangePermissions(target));
          }
        }
        else {
          myResult.add(new TransferOperation.CreateFolder(target));
        }
        // Only a real FOLDER is listed; other non-file types yield no children.
        final FileObject[] sourceChildren = source.getType() == FileType.FOLDER? DeploymentPathUtils.getChildren(source) :
                                            DeploymentPathUtils.NO_CHILDREN;
        for (FileObject sourceChild : sourceChildren) {
          String nameErrorMessage = DeploymentPathUtils.getErrorMessageForUnsupportedName(sourceChild.getName(), myContext.getServer());
          if (nameErrorMessage != null) {
            // A bad child name is recorded and that child skipped, while its siblings are still
            // processed.
            errorsAndExclusions.addError(nameErrorMessage);
            continue;
          }
          String sourceChildPath = myContext.isServerSideModification() ?
                                   DeploymentPathUtils.getLocalPath(sourceChild) :
                                   myContext.getServer().getPresentablePath(sourceChild);
          if (myContext.getConfig().isExcludedByName(sourceChildPath)) {
            continue;
          }
          FileObject targetChild;
          if (myContext.isServerSideModification()) {
            // Each child's target is found through the current mapping: a remote file when
            // uploading, a local file when downloading.
            targetChild = myContext.findRemoteFile(mapping.mapToDeployPath(sourceChild, myContext.getServer()), DeploymentPathUtils.getType(target, targetExists) != FileType.IMAGINARY);
          }
          else {
            targetChild = mapping.mapToLocalFile(sourceChild, myContext.getServer());
          }
          final FileObject excludedChildFile = DeploymentPathUtils.getExcludedFile(myContext, sourceChild, targetChild);
          if (excludedChildFile != null) {
            // The excluded file is reported as local when it is on the local side, which is the
            // source when uploading and the target when downloading.
            final boolean local = myContext.isServerSideModification() ? excludedChildFile == sourceChild : excludedChildFile == targetChild;
            errorsAndExclusions.addExcludedPath(excludedChildFile, local, myContext);
          }
          else {
            try {
              ErrorsAndExclusions childErrorsAndExclusions = process(sourceChild, targetChild, DeploymentPathUtils.getType(target, targetExists) != FileType.IMAGINARY, mapping);
              errorsAndExclusions.addAllPaths(childErrorsAndExclusions);
            }
            catch (FileSystemException e) {
              // Fatal errors, or any error when stop-on-first-error is set, abort the whole walk.
              // Other child failures are logged and recorded so the remaining children continue.
              if (PublishUtils.isFatal(e) || myContext.getConfig().isStopOnFirstError()) throw e;
              RemoteHostUtil.LOG.warn(e);
              errorsAndExclusions.addError(WDBundle.message("failed.to.process", sourceChildPath, PublishUtils.getMessage(e, false)));
            }
          }
        }
        // Second pass over the target's children: target items with no counterpart in the source
        // become deletions, when the mode allows deleting missing items.
        if (mode.isDeleteMissingItemsPossible(myContext)) {
          final FileObject[] targetChildren = DeploymentPathUtils.getType(target, targetExists) == FileType.FOLDER? DeploymentPathUtils.getChildren(target) : DeploymentPathUtils.NO_CHILDREN;
          for (FileObject targetChild : targetChildren) {
            // Paths are flipped relative to the first pass: here the target is on the server when
            // uploading, so its presentable path is checked.
            if (myContext.getConfig().isExcludedByName(myContext.isServerSideModification() ?
                                                       myContext.getServer().getPresentablePath(targetChild) :
                                                       DeploymentPathUtils.getLocalPath(targetChild))) {
              continue;
            }
            if (myContext.isServerSideModification()) {
              Pair<DeploymentPathMapping, Boolean> childMapping = myContext.getConfig().getNearestMappingDeploy2Local(targetChild, false, myContext.getServer());
              // No mapping with the flag set means the child is excluded; it is reported as
              // excluded and left alone.
              if (childMapping.first == null && childMapping.second) {
                errorsAndExclusions.addExcludedPath(targetChild, false, myContext);
                continue;
              }
              // Children governed by a different, nearer mapping are skipped here, so a deletion
              // is planned only by the mapping that owns the item.
              if (mapping != childMapping.first) {
                continue;
              }
            }
            else {
              Pair<DeploymentPathMapping, Boolean> childMapping = myContext.getConfig().getNearestMappingForLocal(targetChild, false, true, false, myContext.getServer());
              if (childMapping.first == null && childMapping.second) {
                errorsAndExclusions.addExcludedPath(targetChild, true, myContext);
                continue;
              }
              if (mapping != childMapping.first) {
                continue;
              }
            }

            FileObject sourceChild;
            if (myContext.isServerSideModification()) {
              sourceChild = mapping.mapToLocalFile(targetChild, myContext.getServer());
            }
            else {
              sourceChild = myContext.findRemoteFile(mapping.mapToDeployPath(targetChild, myContext.getServer()), DeploymentPathUtils.getType(target, targetExists) != FileType.IMAGINARY);
            }
            // A counterpart that still exists in the source is not missing, so nothing is deleted.
            if (sourceChild.exists()) {
              continue;
            }
            // The missing counterpart is checked against the source side's mappings too, so a
            // source path that is excluded there is reported instead of triggering a delete.
            if (myContext.isServerSideModification()) {
              Pair<DeploymentPathMapping, Boolean> childMapping = myContext.getConfig().getNearestMappingForLocal(sourceChild, false, true, false, myContext.getServer());
              if (childMapping.first == null && childMapping.second) {
                errorsAndExclusions.addExcludedPath(sourceChild, true, myContext);
                continue;
              }
            }
            else {
              Pair<DeploymentPathMapping, Boolean> childMapping = myContext.getConfig().getNearestMappingDeploy2Local(sourceChild, false, myContext.getServer());
              if (childMapping.first == null && childMapping.second) {
                errorsAndExclusions.addExcludedPath(sourceChild, false, myContext);
                continue;
              }
            }
            // A missing file is handed to the mode with false as the last argument, while the
            // root-level missing source passed true.
            if (targetChild.getType() == FileType.FILE) {
              mode.sourceNotExist(targetChild, myContext, myResult, false);
            }
            else {
              Pair<List<DeploymentPathMapping>, Boolean> descendantMappings;
              if (myContext.isServerSideModification()) {
                descendantMappings = myContext.getConfig().getChildMappingsDeploy2Local(targetChild, myContext.getServer());
              }
              else {
                descendantMappings = myContext.getConfig().getChildMappingsForLocal(targetChild, true, false, myContext.getServer());
              }
              // A target folder is deleted only when no mapping nested below it points to an
              // existing item; one existing descendant keeps the whole folder.
              boolean canDelete = true;
              for (DeploymentPathMapping descendantMapping : descendantMappings.getFirst()) {
                FileObject descendant;
                if (myContext.isServerSideModification()) {
                  descendant = myContext.findRemoteFile(descendantMapping.getFullDeployPath(myContext.getServer()), DeploymentPathUtils.getType(target, targetExists) != FileType.IMAGINARY);
                }
                else {
                  descendant = DeploymentPathUtils.getLocalFile(descendantMapping.getLocalPath());
                }
                if (descendant.exists()) {
                  canDelete = false;
                  break;
                }
              }
              if (canDelete) {
                // The boolean arguments are whether the target child is a folder, and true.
                myResult.add(new TransferOperation.Delete(targetChild, targetChild.getType() == FileType.FOLDER, true)); 
              }
            }
          }
        }
      }
      return errorsAndExclusions;
    }

    /**
     * Records the source in the checker; if an equal object was already seen, returns an error
     * naming both paths and logs a warning, otherwise an empty result.
     */
    private ErrorsAndExclusions storeCheckAndReportDuplicatePath(@NotNull FileObject source) {
      final FileObject previousObject = myChecker.getAlreadyProcessedFileObject(source);
      if (previousObject != null) {
        String errorMessage = "Skipping duplicate path: " + source.getName().getPath() + " looks like a recursive symlink to " + previousObject.getName().getPath();
        RemoteHostUtil.LOG.warn(errorMessage);
        return ErrorsAndExclusions.reportErrors(Collections.singletonList(errorMessage));
      }
      return new ErrorsAndExclusions();
    }
  }

  /**
   * Base for both upload and download tasks: it adds a CompletableFuture that reflects how the
   * background task ended.
   */
  private abstract static class AbstractTransferTask extends TransferTask.ListBased {
    // completed with the outcome of the task
    private final CompletableFuture<Void> myResult = new CompletableFuture<>();

    protected AbstractTransferTask(@Nullable Project project,
                                   @NotNull ConnectionOwner connectionOwner,
                                   boolean serverSideModification,
                                   PublishConfig publishConfig,
                                   Deployable serverConfig,
                                   String title,
                                   boolean updateLocalHistory,
                                   boolean background,
                                   boolean cancellable,
                                   @NotNull DeploymentRevisionTracker revisionTracker) {
      super(project, connectionOwner, serverSideModification, publishConfig, serverConfig, title,
            updateLocalHistory, background, cancellable, revisionTracker);
    }

    @Override
    public void onCancel() {
      try {
        // In each callback the base handling runs first, and the future is completed in finally,
        // so callers waiting on it are released even if the base callback throws.
        super.onCancel();
      }
      finally {
        // A cancelled task cancels the future, so waiters get a CancellationException.
        myResult.cancel(true);
      }
    }

    @Override
    public void onSuccess() {
      try {
        super.onSuccess();
      }
      finally {
        myResult.complete(null);
      }
    }

    @Override
    public void onThrowable(@NotNull Throwable error) {
      try {
        super.onThrowable(error);
      }
      finally {
        // The future fails with the same Throwable the task reported.
        myResult.completeExceptionally(error);
      }
    }

    @Override
    public void onFinished() {
      try {
        // Completes the future before the base finish handling. CompletableFuture.complete has no
        // effect once the future is done, so an earlier cancel or failure is kept and this
        // completion only matters if no other callback ran.
        myResult.complete(null);
      }
      finally {
        super.onFinished();
      }
    }

    /**
     * Returned to callers by runTaskAsynchronously.
     */
    public CompletableFuture<Void> getResult() {
      return myResult;
    }
  }
}
