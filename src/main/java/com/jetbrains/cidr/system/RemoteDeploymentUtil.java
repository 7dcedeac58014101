/*
 * Creates SFTP-backed remote host and transfer configurations from credentials or SSH configs,
 * stores credentials, converts between two path-mapping types, and runs uploads and downloads as
 * background tasks that report through a CompletableFuture. runUploadTask and downloadInternal
 * each build a subclass of AbstractTransferTask. runTaskAsynchronously schedules it on the event
 * thread behind an indicator whose cancellation follows a caller-supplied indicator. The task's
 * lifecycle callbacks then settle the future. For downloads, PathProcessor walks the source tree
 * recursively and appends TransferOperations to a shared list while collecting errors and
 * exclusions. Its processPath must be the entry point, because it resets the duplicate checker
 * that the recursive process calls share.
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
import com.intellij.ssh.config.unified.SshConfig;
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

/**
 * remote deployment low level utility class.
 */
public class RemoteDeploymentUtil {

    // stub url for sftp server
    private static final String NOT_EMPTY_URL = "http:///";

    /**
     * Returns a remote host of defined id if found.
     *
     * @param hostId host id
     * @return corresponding remote host config or {@code null} if no such found
     */
    @Nullable
    public static WebServerConfig getHost(@NotNull String hostId) {
        GroupedServersConfigManager remoteHostManager = GroupedServersConfigManager.getInstance(null);
        WebServerConfig host = remoteHostManager.findServer(hostId);
        // A miss is only logged at debug level and null is returned, so every caller has to handle
        // an unknown id itself.
        if (host == null) {
            RemoteHostUtil.LOG.debug("Cannot find host by id: " + hostId);
        }
        return host;
    }

    /**
     * Creates a new SFTP powered remote host configuration.
     *
     * @param hostName    host name
     * @param credentials connection credentials
     * @return new config
     */
    @NotNull
    public static WebServerConfig createSftpWebServerConfig(@NotNull String hostName, @NotNull RemoteCredentials credentials) {
        // Takes a fresh id from WebServerConfig.getNextId on each call, so two calls with the same
        // host name still give configs with different ids and different display names.
        WebServerConfig config = createSftpWebServerConfig(credentials, hostName, WebServerConfig.getNextId());
        return config;
    }

    /**
     * Creates a new SFTP powered remote host configuration.
     *
     * @param credentials connection credentials
     * @param hostName    host name
     * @param hostId      host id
     * @return new config
     */
    @NotNull
    public static WebServerConfig createSftpWebServerConfig(@NotNull RemoteCredentials credentials,
                                                            @NotNull String hostName,
                                                            @NotNull String hostId) {
        WebServerConfig host = new WebServerConfig(hostId);
        // The id is appended to the visible name to keep names apart: host name "build" with id
        // "7" becomes "build (7)".
        String uniqueName = hostName + " (" + hostId + ")";
        // Marked as not project level, so the host config is not tied to the project it was
        // created from.
        host.setIsProjectLevel(false);
        host.setName(uniqueName);
        // url can be non valid at the moment
        host.setUrl(NOT_EMPTY_URL);
        // All connection settings come from createTransferConfig, so access type and auth type
        // here always match that method.
        FileTransferConfig fileTransferConfig = createTransferConfig(credentials);
        host.setFileTransferConfig(fileTransferConfig);
        return host;
    }

    @NotNull
    public static WebServerConfig createSftpWebServerConfig(@NotNull String hostName, @NotNull SshConfig sshConfig) {
        // Same as the credentials overload, but keeps the SSH config attached to the result
        // through the hostId overload below.
        return createSftpWebServerConfig(sshConfig, hostName, WebServerConfig.getNextId());
    }

    @NotNull
    public static WebServerConfig createSftpWebServerConfig(@NotNull SshConfig sshConfig,
                                                            @NotNull String hostName,
                                                            @NotNull String hostId) {
        // Credentials are first derived from the SSH config for the base config, and the SSH
        // config itself is then set on the transfer config, so both forms are kept.
        WebServerConfig host = createSftpWebServerConfig(RemoteUtil.getCredentials(sshConfig), hostName, hostId);
        host.getFileTransferConfig().setSshConfig(sshConfig);
        return host;
    }

    @NotNull
    public static FileTransferConfig createTransferConfig(@NotNull SshConfig sshConfig) {
        // Builds the transfer config from credentials derived from the SSH config, then attaches
        // the SSH config itself, as the host overload above does.
        FileTransferConfig fileTransferConfig = createTransferConfig(RemoteUtil.getCredentials(sshConfig));
        fileTransferConfig.setSshConfig(sshConfig);
        return fileTransferConfig;
    }

    @NotNull
    public static FileTransferConfig createTransferConfig(@NotNull RemoteCredentials credentials) {
        // The credential values are put into a holder through copyFrom rather than by passing the
        // caller's object, and that holder backs the transfer config.
        RemoteCredentialsVerifiableHolder remoteCredentialsVerifiableHolder = new RemoteCredentialsVerifiableHolder();
        remoteCredentialsVerifiableHolder.copyFrom(credentials);
        FileTransferConfig fileTransferConfig = new FileTransferConfig(remoteCredentialsVerifiableHolder);
        // The access type is always SFTP whatever the credentials hold, and the auth type is taken
        // from the credentials as given.
        fileTransferConfig.setAccessType(AccessType.SFTP);
        fileTransferConfig.setAuthType(credentials.getAuthType());
        return fileTransferConfig;
    }

    /**
     * Stores connection credentials for the given remote host.
     *
     * @param remoteHost  remote host
     * @param credentials connection credentials
     */
    public static void publishCredentials(@NotNull WebServerConfig remoteHost,
                                          @NotNull RemoteCredentials credentials) {
        // Credentials are attached to a Deployable made from the host config rather than to the
        // config directly.
        Deployable settingsDeployable = Deployable.create(remoteHost);
        AuthType authType = credentials.getAuthType();
        // Decides whether the credentials are kept in memory only. PASSWORD without store-password
        // gives true. KEY_PAIR without store-passphrase gives true. KEY_PAIR with the passphrase
        // stored gives false, and any other auth type always gives false.
        boolean memoryOnly = (authType == AuthType.PASSWORD && !credentials.isStorePassword()) ||
                (authType == AuthType.KEY_PAIR && !credentials.isStorePassphrase());
        settingsDeployable.setCredentials(CredentialsDeployable.createCredentials(credentials), memoryOnly, true, true);
    }

    /**
     * converts IDEA remote sources path mapping into deployment path mapping
     *
     * @param mapping path mapping
     * @return deployment path mapping
     */
    @NotNull
    public static DeploymentPathMapping convert(@NotNull PathMappingSettings.PathMapping mapping) {
        // Local root becomes the local path and remote root becomes the deploy path; nothing else
        // of the mapping is carried over.
        DeploymentPathMapping deploymentMapping = new DeploymentPathMapping();
        deploymentMapping.setLocalPath(mapping.getLocalRoot());
        deploymentMapping.setDeployPath(mapping.getRemoteRoot());
        return deploymentMapping;
    }

    /**
     * converts deployment path mapping into IDEA remote sources path mapping
     *
     * @param mapping deployment path mapping
     * @return path mapping or {@code null} if local or deploy path is missing
     */
    @Nullable
    public static PathMappingSettings.PathMapping convert(@NotNull DeploymentPathMapping mapping) {
        // A deployment mapping may lack either side, and since the other mapping type needs both,
        // a half-filled mapping gives null instead of a partial result.
        if (mapping.getLocalPath() == null || mapping.getDeployPath() == null) {
            return null;
        }
        return new PathMappingSettings.PathMapping(mapping.getLocalPath(), mapping.getDeployPath());
    }

    /**
     * Uploads local roots of the host's path mappings into location specified by given host config.
     *
     * @param project         given project
     * @param webServerConfig server config
     * @param publishConfig   publish config
     * @param parentIndicator progress indicator marked from the outside
     * @return a future that completes when upload task is complete
     */
    public static CompletableFuture<Void> runUploadTask(@NotNull Project project,
                                                        @NotNull WebServerConfig webServerConfig,
                                                        @NotNull PublishConfig publishConfig,
                                                        @NotNull ProgressIndicator parentIndicator) {
        // The display title uses the server name, with notNullize turning a null name into an
        // empty string.
        Deployable server = Deployable.create(webServerConfig);
        String title = WDBundle.message("upload.to", StringUtil.notNullize(server.getName()));
        // Each path mapping of this server is resolved to a local VirtualFile. Mappings whose
        // local path has no file are dropped by mapNotNull, so the root list can be shorter than
        // the mapping list, or empty.
        List<VirtualFile> roots = ContainerUtil.mapNotNull(publishConfig.getPathMappings(webServerConfig.getId()),
                mapping -> LocalFileSystem.getInstance().findFileByPath(mapping.getLocalPath()));
        // The roots are passed to UploadTask, which scans them itself instead of using
        // PathProcessor.
        UploadTask transferTask = new UploadTask(project, publishConfig, server, title, roots);
        // The title line goes to the transfer console before the task is scheduled, so it appears
        // ahead of any output from the transfer.
        FileTransferToolWindow.printWithTimestamp(project, server, title, ConsoleViewContentType.SYSTEM_OUTPUT,
                publishConfig.getTraceLevel());
        // Returns at once; the future settles only when the task's callbacks fire.
        return runTaskAsynchronously(transferTask, parentIndicator);
    }

    /**
     * Notifies other components that deployment config has changed.
     */
    public static void notifyDeploymentConfigChanged() {
        // Publishing goes through invokeLater, so listeners run later on the event thread and this
        // method returns before any of them is notified.
        Application app = ApplicationManager.getApplication();
        app.invokeLater(() -> ((DeploymentConfigChangeListener) app.getMessageBus()
                .syncPublisher(WebDeploymentTopics.DEPLOYMENT_CONFIG)).deploymentConfigChanged());
    }


    /**
     * Downloads files from remote host.
     *
     * @param project                    project
     * @param server                     server
     * @param connection                 a connection that is maintained from outside
     * @param remotePath                 remote path to download from
     * @param localPath                  local path to download into
     * @param ignoreOverwritingStrategy  ignore overwriting strategy
     * @param parentIndicator            progress indicator marked from the outside to synchronize with our task
     * @return a future that completes when download task is complete
     */
    public static CompletableFuture<Void> downloadInternal(@NotNull Project project,
                                                           @NotNull Deployable server,
                                                           @NotNull RemoteConnection connection,
                                                           @NotNull String remotePath,
                                                           @NotNull String localPath,
                                                           @NotNull IgnoreOverwritingStrategy ignoreOverwritingStrategy,
                                                           @NotNull ProgressIndicator parentIndicator) {
        // Reads the project's publish config for the trace level and as the task's config.
        PublishConfig publishConfig = PublishConfig.getInstance(project);
        String title = WDBundle.message("download.from", server.getName());
        FileTransferToolWindow.printWithTimestamp(project, server, title, ConsoleViewContentType.SYSTEM_OUTPUT,
                publishConfig.getTraceLevel());
        // A one-off mapping from remotePath to localPath is made here, so the walk maps children
        // with these two roots and not with the project's stored mappings.
        final DeploymentPathMapping deploymentMapping = new DeploymentPathMapping();
        deploymentMapping.setDeployPath(remotePath);
        deploymentMapping.setLocalPath(localPath);
        // Passes false for serverSideModification, so the walk treats the remote side as source
        // and the local side as target. The three trues are updateLocalHistory, background and
        // cancellable, in the constructor's order.
        AbstractTransferTask task = new AbstractTransferTask(project,
                ConnectionOwnerFactory.createConnectionOwner(project), false, publishConfig, server, title, true, true,
                true, ProjectDeploymentRevisionTracker.getInstance(project)) {

            @Override
            protected TransferTask.ListBased.ResultWithErrors buildOperationsList(
                    ExecutionContext context) throws FileSystemException {
                // The overwriting strategy is set on the context before any operation is built, so
                // every operation built during the walk sees it.
                context.setIgnoreOverwritingStrategy(ignoreOverwritingStrategy);
                // The source is resolved through the caller's open connection, while the target is
                // a plain local file object.
                FileObject source = connection.resolveFile(remotePath);
                FileObject target = DeploymentPathUtils.getLocalFile(localPath);
                List<TransferOperation> result = new ArrayList<>();
                // The remote source is refreshed first so the exists and type checks in the walk
                // see its current state.
                DeploymentPathUtils.refreshRemoteFile(source, context);
                // PathProcessor appends operations into result as it recurses, and returns only
                // the errors and exclusions it met.
                ErrorsAndExclusions errors = new PathProcessor(context, result).processPath(source, target, deploymentMapping);
                return new TransferTask.ListBased.ResultWithErrors(result, errors);
            }

            @Override
            protected RemoteConnection getExistingConnection() {
                // Hands the task the connection the caller owns, so the task works on that
                // connection.
                return connection;
            }
        };
        return runTaskAsynchronously(task, parentIndicator);
    }

    @Nullable
    public static RemoteConnection getConnection(@NotNull Project project,
                                                 @NotNull Deployable deployable) throws FileSystemException {
        // Without a connection manager, null is returned instead of a connection.
        RemoteConnectionManager manager = RemoteConnectionManager.getInstance();
        if (manager == null) return null;
        // Opens a connection for the given Deployable under a new connection owner for the
        // project, labelled "Getting files", with the default origin; a failure surfaces as
        // FileSystemException.
        return manager.openConnection(ConnectionOwnerFactory.createConnectionOwner(project), "Getting files", deployable,
                FileTransferConfig.Origin.Default, null, null);
    }

    @NotNull
    private static CompletableFuture<Void> runTaskAsynchronously(@NotNull AbstractTransferTask task,
                                                                 @NotNull ProgressIndicator progressIndicator) {
        // Indicator creation and task start are deferred to the event thread, so the future
        // returned below exists before the task has started.
        ApplicationManager.getApplication().invokeLater(() -> {
            BackgroundableProcessIndicator pi = new BackgroundableProcessIndicator(task);
            // The stub is added as a state delegate of the task's indicator, and only its
            // checkCanceled is overridden. When the task checks for cancellation, the caller's
            // indicator is checked too; if that one is cancelled, the task's own indicator is
            // cancelled before the exception is rethrown.
            pi.addStateDelegate(new ProgressIndicatorStub() {
                @Override
                public void checkCanceled() throws ProcessCanceledException {
                    try {
                        progressIndicator.checkCanceled();
                    } catch (ProcessCanceledException ex) {
                        pi.cancel();
                        throw ex;
                    }
                }

            });
            // Runs the task in the background under the wired indicator; the task's onSuccess,
            // onCancel, onThrowable and onFinished callbacks are what settle the future.
            ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, pi);
        });
        // This future is the one the task holds; it is settled only by those callbacks.
        return task.getResult();
    }

    /**
     * No-op progress indicator used as a state delegate.
     */
    private static class ProgressIndicatorStub implements ProgressIndicatorEx {

        @Override
        public void checkCanceled() throws ProcessCanceledException {
        }

        @Override
        public boolean isCanceled() {
            // Always reports not cancelled; in this file, cancellation is only passed on through
            // the checkCanceled override.
            return false;
        }

        /**
         * Declared final as a no-op, so the anonymous subclass in runTaskAsynchronously cannot
         * hook cancel and instead calls cancel on the real indicator.
         */
        @Override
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
            // Reports itself as non-modal, so this delegate never takes part in modality.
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
     * Handles paths to process during transfer operation.
     */
    public static class PathProcessor {
        /**
         * The walk reads everything from this context: server, config, deployment mode, direction
         * and progress indicator.
         */
        private final ExecutionContext myContext;
        /**
         * The single list that every recursion level appends operations to; the caller owns it and
         * reads it after the walk.
         */
        private final List<TransferOperation> myResult;
        /**
         * Keeps the file objects already visited so that a path reached twice, such as through a
         * recursive symlink, is reported and not walked again.
         */
        private final DeploymentPathChecker myChecker = new DeploymentPathChecker();

        public PathProcessor(ExecutionContext context, List<TransferOperation> result) {
            myContext = context;
            myResult = result;
        }

        public ErrorsAndExclusions processPath(FileObject source, FileObject target, DeploymentPathMapping mapping)
                throws FileSystemException {
            // Resets the checker before the walk, so a processor reused for another root does not
            // treat that root's files as duplicates.
            myChecker.initProcessing();
            // Target existence is looked up only once at the root; deeper levels get a value
            // derived from their parent instead.
            boolean targetExists = target.exists();
            return process(source, target, targetExists, mapping);
        }

        private ErrorsAndExclusions process(final FileObject source,
                                            final FileObject target,
                                            final boolean targetExists,
                                            DeploymentPathMapping mapping) throws FileSystemException {
            // An unsupported source name stops this node at once with one error, and no operation
            // is made for it or anything below it.
            String errorMessage = DeploymentPathUtils.getErrorMessageForUnsupportedName(source.getName(), myContext.getServer());
            if (errorMessage != null)
                return ErrorsAndExclusions.reportErrors(Collections.singletonList(errorMessage));

            DeploymentPathUtils.refreshRemoteFile(source, myContext);
            ErrorsAndExclusions errorsAndExclusions = new ErrorsAndExclusions();
            // When the duplicate check reports this source, its error is merged and the node is
            // left without recursion, which ends loops through cyclic links.
            if (errorsAndExclusions.addAll(storeCheckAndReportDuplicatePath(source)))
                return errorsAndExclusions;
            // Cancellation is checked once per visited node, so a large tree can be stopped
            // part-way through.
            myContext.getProgressIndicator().checkCanceled();

            // The path for exclusion checks and progress text is local on upload and the server's
            // presentable remote path on download, since the source is local in the first case and
            // remote in the second.
            final String sourcePath = myContext.isServerSideModification()
                    ? DeploymentPathUtils.getLocalPath(source)
                    : myContext.getServer().getPresentablePath(source);
            myContext.getProgressIndicator().setText(WDBundle.message("collecting.files.0", sourcePath));
            if (myContext.getConfig().isExcludedByName(sourcePath))
                return errorsAndExclusions;

            final DeploymentMode mode = myContext.getDeploymentMode();
            // Three cases: a missing source goes to the mode with true as the last flag, a plain
            // file goes to sourceIsFile, and anything else is handled as a folder below.
            if (!source.exists()) {
                mode.sourceNotExist(target, myContext, myResult, true);
            } else if (source.getType() == FileType.FILE) {
                mode.sourceIsFile(source, target, myContext, myResult);
            } else {
                // A CreateFolder is added when empty folders are to be created or folder
                // permissions are set (not -1), and the target is not already a folder. On upload,
                // an existing target folder with permissions set gets a ChangePermissions instead.
                if ((myContext.getConfig().isCreateEmptyDirectories() ||
                        myContext.getConfig().getFolderPermissions() != -1) &&
                        DeploymentPathUtils.getType(target, targetExists) != FileType.FOLDER) {
                    myResult.add(new TransferOperation.CreateFolder(target));
                } else if (myContext.isServerSideModification() &&
                        DeploymentPathUtils.getType(target, targetExists) == FileType.FOLDER &&
                        myContext.getConfig().getFolderPermissions() != -1) {
                    myResult.add(new TransferOperation.ChangePermissions(target));
                }
                // Children are listed only for a real FOLDER; any other type reaching this branch
                // gives no children and so no child operations.
                FileObject[] sourceChildren = source.getType() == FileType.FOLDER
                        ? DeploymentPathUtils.getChildren(source)
                        : DeploymentPathUtils.NO_CHILDREN;
                for (FileObject sourceChild : sourceChildren) {
                    String nameErrorMessage = DeploymentPathUtils.getErrorMessageForUnsupportedName(sourceChild.getName(), myContext.getServer());
                    // A bad child name is recorded and the loop goes on with the siblings instead
                    // of stopping.
                    if (nameErrorMessage != null) {
                        errorsAndExclusions.addError(nameErrorMessage);
                        continue;
                    }

                    String sourceChildPath = myContext.isServerSideModification()
                            ? DeploymentPathUtils.getLocalPath(sourceChild)
                            : myContext.getServer().getPresentablePath(sourceChild);

                    // Children excluded by name are left out without being recorded as exclusions.
                    if (myContext.getConfig().isExcludedByName(sourceChildPath))
                        continue;

                    FileObject targetChild;
                    // On upload the child's target is looked up as a remote file through the
                    // mapping, passing whether the parent target's type is not IMAGINARY. On
                    // download the mapping gives the local file.
                    if (myContext.isServerSideModification()) {
                        targetChild = myContext.findRemoteFile(mapping.mapToDeployPath(sourceChild, myContext.getServer()),
                                DeploymentPathUtils.getType(target, targetExists) != FileType.IMAGINARY);
                    } else {
                        targetChild = mapping.mapToLocalFile(sourceChild, myContext.getServer());
                    }
                    // Configured exclusions are checked on both source and target child.
                    FileObject excludedChildFile =
                            DeploymentPathUtils.getExcludedFile(myContext, sourceChild, targetChild);
                    if (excludedChildFile != null) {
                        // Records whether the excluded file is on the local side: that is the
                        // source child on upload and the target child on download.
                        boolean local = myContext.isServerSideModification() ? excludedChildFile == sourceChild : excludedChildFile == targetChild;
                        errorsAndExclusions.addExcludedPath(excludedChildFile, local, myContext);
                        continue;
                    }

                    try {
                        // Recursion passes the parent target's not-IMAGINARY state as the child's
                        // targetExists, instead of asking the child.
                        ErrorsAndExclusions childErrorsAndExclusions = process(sourceChild, targetChild,
                                DeploymentPathUtils.getType(target, targetExists) != FileType.IMAGINARY, mapping);
                        errorsAndExclusions.addAllPaths(childErrorsAndExclusions);
                    } catch (FileSystemException e) {
                        // Fatal errors or stop-on-first-error rethrow and end the whole walk.
                        // Otherwise the error is logged, stored with the child's path, and the
                        // remaining siblings are still processed.
                        if (PublishUtils.isFatal(e) || myContext.getConfig().isStopOnFirstError()) {
                            throw e;
                        }
                        RemoteHostUtil.LOG.warn(e);
                        errorsAndExclusions.addError(WDBundle
                                .message("failed.to.process", sourceChildPath, PublishUtils.getMessage(e, false)));
                    }
                }

                // The delete pass runs only when the deployment mode allows removing target items
                // that have no source.
                if (mode.isDeleteMissingItemsPossible(myContext)) {
                    // Target children are listed only when the target is a folder; otherwise the
                    // loop does nothing.
                    FileObject[] targetChildren = (DeploymentPathUtils.getType(target, targetExists) == FileType.FOLDER)
                            ? DeploymentPathUtils.getChildren(target)
                            : DeploymentPathUtils.NO_CHILDREN;
                    for (FileObject targetChild : targetChildren) {
                        // The exclusion path is taken from the target side, so it is remote on
                        // upload and local on download, the opposite of the source checks above.
                        if (myContext.getConfig().isExcludedByName(myContext.isServerSideModification()
                                ? myContext.getServer().getPresentablePath(targetChild)
                                : DeploymentPathUtils.getLocalPath(targetChild)))
                            continue;

                        if (myContext.isServerSideModification()) {
                            // The target child is matched to its nearest mapping. Children owned
                            // by a different mapping (compared by reference) are skipped here, so
                            // each mapping only deletes within its own tree.
                            Pair<DeploymentPathMapping, Boolean> childMapping = myContext.getConfig()
                                    .getNearestMappingDeploy2Local(targetChild, false, myContext.getServer());
                            if (childMapping.first == null && childMapping.second) {
                                // has not excluded mapping in parent folders
                                errorsAndExclusions.addExcludedPath(targetChild, false, myContext);
                                continue;
                            }
                            if (mapping != childMapping.first)
                                continue;
                        } else {
                            // Same ownership test for download, using the local-path lookup,
                            // because the target child is local here.
                            Pair<DeploymentPathMapping, Boolean> childMapping = myContext.getConfig()
                                    .getNearestMappingForLocal(targetChild, false, true, false, myContext.getServer());
                            if (childMapping.first == null && childMapping.second) {
                                // has not excluded mapping in parent folder
                                errorsAndExclusions.addExcludedPath(targetChild, true, myContext);
                                continue;
                            }
                            if (mapping != childMapping.first)
                                continue;
                        }

                        // The target child is mapped back to the source side to see whether a
                        // counterpart still exists.
                        final FileObject sourceChild;
                        if (myContext.isServerSideModification()) {
                            sourceChild = mapping.mapToLocalFile(targetChild, myContext.getServer());
                        } else {
                            sourceChild = myContext.findRemoteFile(mapping.mapToDeployPath(targetChild, myContext.getServer()),
                                    DeploymentPathUtils.getType(target, targetExists) != FileType.IMAGINARY);
                        }

                        // A target child whose source still exists is kept, since only orphans are
                        // removed.
                        if (sourceChild.exists()) {
                            continue;
                        }
                        // The mapped source path gets the same parent-mapping exclusion check as
                        // the target did, with the local flag flipped to match its side.
                        if (myContext.isServerSideModification()) {
                            Pair<DeploymentPathMapping, Boolean> childMapping = myContext.getConfig()
                                    .getNearestMappingForLocal(sourceChild, false, true, false, myContext.getServer());
                            if (childMapping.first == null && childMapping.second) {
                                // has not excluded mapping in parent folder
                                errorsAndExclusions.addExcludedPath(sourceChild, true, myContext);
                                continue;
                            }
                        } else {
                            Pair<DeploymentPathMapping, Boolean> childMapping = myContext.getConfig()
                                    .getNearestMappingDeploy2Local(sourceChild, false, myContext.getServer());
                            if (childMapping.first == null && childMapping.second) {
                                // has not excluded mapping in parent folders
                                errorsAndExclusions.addExcludedPath(sourceChild, false, myContext);
                                continue;
                            }
                        }

                        // Source should be deleted
                        if (targetChild.getType() != FileType.FILE) {
                            // A folder target may hold the roots of other mappings, so those
                            // nested mappings are collected before deleting it.
                            Pair<List<DeploymentPathMapping>, Boolean> descendantMappings;
                            if (myContext.isServerSideModification()) {
                                descendantMappings = myContext.getConfig().getChildMappingsDeploy2Local(targetChild, myContext.getServer());
                            } else {
                                descendantMappings = myContext.getConfig()
                                        .getChildMappingsForLocal(targetChild, true, false, myContext.getServer());
                            }

                            // Deletion is vetoed when any nested mapping root exists on the target
                            // side: remote paths on upload, local paths on download. For example,
                            // with remote /srv/app/lib orphaned but another mapping rooted at
                            // /srv/app/lib/ext present, lib is kept.
                            boolean canDelete = true;
                            for (DeploymentPathMapping descendantMapping : descendantMappings.first) {
                                FileObject descendant;
                                if (myContext.isServerSideModification()) {
                                    descendant = myContext.findRemoteFile(descendantMapping.getFullDeployPath(myContext.getServer()),
                                            DeploymentPathUtils.getType(target, targetExists) != FileType.IMAGINARY);
                                } else {
                                    descendant = DeploymentPathUtils.getLocalFile(descendantMapping.getLocalPath());
                                }
                                if (descendant.exists()) {
                                    canDelete = false;
                                    break;
                                }
                            }

                            if (canDelete) {
                                // The Delete operation is told whether the target is a FOLDER; its
                                // last argument is always true here.
                                myResult.add(new TransferOperation.Delete(targetChild, targetChild.getType() == FileType.FOLDER, true));
                            }
                        } else {
                            // An orphaned plain file is handed to the mode with false as the last
                            // flag, unlike the true used for a missing root source above.
                            mode.sourceNotExist(targetChild, myContext, myResult, false);
                        }
                    }
                }
            }
            return errorsAndExclusions;
        }

        private ErrorsAndExclusions storeCheckAndReportDuplicatePath(@NotNull FileObject source) {
            // A non-null result means the checker already holds an object for this source; that
            // earlier object is named in the message.
            FileObject prevFile = myChecker.getAlreadyProcessedFileObject(source);
            if (prevFile != null) {
                // The duplicate is logged as a warning and also returned as a single error, so the
                // user sees it among the transfer errors.
                String errorMessage = "Skipping duplicate path: " + source.getName().getPath() +
                        " looks like a recursive symlink to " + prevFile.getName().getPath();
                RemoteHostUtil.LOG.warn(errorMessage);
                return ErrorsAndExclusions.reportErrors(Collections.singletonList(errorMessage));
            }
            // An empty result means no duplicate, and the caller goes on walking this node.
            return new ErrorsAndExclusions();
        }
    }

    private static class UploadTask extends AbstractTransferTask {
        private final List<VirtualFile> myRoots;

        UploadTask(@NotNull Project project, @NotNull PublishConfig publishConfig, @NotNull Deployable server,
                   @NotNull String title, @NotNull List<VirtualFile> roots) {
            // Passes true for serverSideModification, so this task uploads local roots to the
            // server; it is also background, cancellable and updates local history.
            super(project, ConnectionOwnerFactory.createConnectionOwner(project), true, publishConfig, server, title,
                    true, true, true,
                    ProjectDeploymentRevisionTracker.getInstance(project));
            myRoots = roots;
        }

        @Override
        protected TransferTask.ListBased.ResultWithErrors buildOperationsList(
                ExecutionContext context) throws FileSystemException {
            // Operations are built by PublishActionUtil.scanFiles over the stored roots; an empty
            // root list is passed on as is.
            return PublishActionUtil.scanFiles(context, myRoots);
        }
    }

    private static abstract class AbstractTransferTask extends TransferTask.ListBased {

        /**
         * Created with the task and returned by getResult before the task runs; only the lifecycle
         * callbacks below settle it.
         */
        private final CompletableFuture<Void> myResult = new CompletableFuture<>();

        protected AbstractTransferTask(@Nullable Project project, @NotNull ConnectionOwner connectionOwner,
                                       boolean serverSideModification, PublishConfig publishConfig,
                                       Deployable serverConfig, String title, boolean updateLocalHistory,
                                       boolean background, boolean cancellable,
                                       @NotNull DeploymentRevisionTracker revisionTracker) {
            super(project, connectionOwner, serverSideModification, publishConfig, serverConfig, title, updateLocalHistory,
                    background, cancellable, revisionTracker);
        }

        @Override
        public void onCancel() {
            try {
                // The future is cancelled in finally, so it is settled even if the superclass
                // handler throws; waiters then get a CancellationException.
                super.onCancel();
            } finally {
                myResult.cancel(true);
            }
        }

        @Override
        public void onSuccess() {
            try {
                // Completion is in finally so the future still completes normally even if the
                // superclass handler fails.
                super.onSuccess();
            } finally {
                myResult.complete(null);
            }
        }

        @Override
        public void onThrowable(@NotNull Throwable error) {
            try {
                // The original error is passed to the future in finally, so waiters see the task's
                // failure even if the superclass handler throws.
                super.onThrowable(error);
            } finally {
                myResult.completeExceptionally(error);
            }
        }

        @Override
        public void onFinished() {
            try {
                // Completes first, then calls super. A CompletableFuture settles only once, so
                // this does nothing if success, cancel or error already settled it; otherwise it
                // keeps the future from staying pending after the task ends.
                myResult.complete(null);
            } finally {
                super.onFinished();
            }

        }

        public CompletableFuture<Void> getResult() {
            // Returns the same future on every call, so everyone waiting on this task shares one
            // result.
            return myResult;
        }
    }
}
