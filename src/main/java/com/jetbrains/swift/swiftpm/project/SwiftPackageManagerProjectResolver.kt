/*
 * Imports a Swift package into the IDE's external-system model. resolveProjectInfo checks the
 * toolchain and compiler version, builds a project node with one module, resolves package
 * dependencies, then imports workspace state inside the configuration helper's callback and
 * attaches the collected configurations to the module. Each long step sends start and finish
 * events to the task listener, so the build tool window shows progress, cancellation or failure. A
 * progress indicator for each running task is kept in a concurrent map so that cancelTask can
 * reach it. Run configurations are set up later on the UI thread.
 */
package com.jetbrains.swift.swiftpm.project

import com.intellij.build.BuildContentManager
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ExternalSystemException
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemFinishEventImpl
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStartEventImpl
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemTaskExecutionEvent
import com.intellij.openapi.externalSystem.model.task.event.FailureImpl
import com.intellij.openapi.externalSystem.model.task.event.FailureResultImpl
import com.intellij.openapi.externalSystem.model.task.event.SuccessResultImpl
import com.intellij.openapi.externalSystem.model.task.event.TaskOperationDescriptorImpl
import com.intellij.openapi.externalSystem.service.ImportCanceledException
import com.intellij.openapi.externalSystem.service.project.ExternalSystemProjectResolver
import com.intellij.openapi.module.ModuleTypeManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.util.Version
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.util.SmartList
import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.external.system.model.impl.ExternalModuleImpl
import com.jetbrains.swift.SwiftCompilerSettings
import com.jetbrains.swift.SwiftLanguageBundle
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle.message
import com.jetbrains.swift.swiftpm.packageManager
import com.jetbrains.swift.swiftpm.SwiftPackageManagerConstants
import com.jetbrains.swift.swiftpm.SwiftPackageManagerLog
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.actions.SwiftPackageManagerInstallSystemPackageAction
import com.jetbrains.swift.swiftpm.actions.SwiftPackageManagerResolveListener
import com.jetbrains.swift.swiftpm.codeinsight.resolve.system.SwiftPackageManagerSystemModuleResolver
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerExecutionSettings
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerResolveConfigurationHelper
import com.jetbrains.swift.swiftpm.settings.SwiftPackageManagerConfigurable
import com.jetbrains.swift.swiftpm.toolchain.SwiftToolchainLayout

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds per-task progress indicators and a notification flag, both living as long as this resolver
 * instance.
 */
class SwiftPackageManagerProjectResolver : ExternalSystemProjectResolver<SwiftPackageManagerExecutionSettings> {
    /**
     * Maps each in-flight task to its indicator. An entry is added just before resolveProject runs
     * and removed in the finally block, so cancelTask finds an indicator only while resolution is
     * running.
     */
    private val runningTasks = ConcurrentHashMap<ExternalSystemTaskId, ProgressIndicator>()
    /**
     * Shared by both notification methods: once either one has run, neither shows another
     * notification, though warnings are still logged on every call.
     */
    private var alreadyNotified = false

    /**
     * Runs the whole import on the caller's thread. Preview mode is refused with an exception. An
     * unmatched project, a missing package manager or a compiler below 3 gives null, the last two
     * after a notification. Any exception from resolution is rethrown wrapped in
     * ExternalSystemException; for cancellations the original cause is replaced by a generic
     * failed-import message.
     */
    override fun resolveProjectInfo(
        id: ExternalSystemTaskId,
        projectPath: String,
        isPreviewMode: Boolean,
        settings: SwiftPackageManagerExecutionSettings?,
        listener: ExternalSystemTaskNotificationListener
    ): DataNode<ProjectData>? {
        if (isPreviewMode) {
            throw ExternalSystemException()
        }

        // Nothing is imported when no open project matches the task id.
        val project = id.findProject() ?: return null

        val swiftCompilerSettings = SwiftCompilerSettings.getInstance()

        if (swiftCompilerSettings.packageManager == null) {
            notifyToolchainNotConfigured(project)
            return null
        }

        val compilerVersion = SwiftCompilerSettings.getCompilerVersion()
        // Compares against major version 3, so 2.2 stops here while 3.0 or 5.9 continue.
        if (compilerVersion.compareTo(3) < 0)
        {
            notifyOutdatedCompilerVersion(project, compilerVersion)
            return null
        }

        try {
            // The indicator is registered before any work starts, so a cancel request during
            // resolution reaches this run. The same indicator is passed to dependency resolution
            // and to target collection.
            val progressIndicator = ProgressIndicatorBase()
            runningTasks[id] = progressIndicator
            return resolveProject(id, project, projectPath, listener, progressIndicator)

        } catch (exc: Throwable) {
            if (exc is ImportCanceledException || exc is ProcessCanceledException)
                throw ExternalSystemException(message("import.project.failed"))
            else
                throw ExternalSystemException(exc)
        } finally {
            // Runs on success and on failure alike. Afterwards, cancelTask for this id does
            // nothing except return true.
            runningTasks.remove(id)
        }
    }

    /**
     * Builds the data tree: a project node named after the directory, one module node whose module
     * file directory is .idea inside it, and an OC module child carrying the configurations.
     * Returns null when no workspace state was produced.
     */
    private fun resolveProject(
        id: ExternalSystemTaskId,
        project: Project,
        workspacePath: String,
        listener: ExternalSystemTaskNotificationListener,
        progressIndicator: ProgressIndicator
    ) : DataNode<ProjectData>? {

        val projectPathIO = File(workspacePath)
        // workspacePath may name the directory or a file inside it. For a file, its parent is
        // used, so /work/App/Package.swift gives /work/App.
        val projectDirIO = if (projectPathIO.isDirectory) projectPathIO else projectPathIO.parentFile
        if (projectDirIO == null)
            throw IllegalArgumentException(message("invalid.project.path"))

        // Activation of the build tool window waits until the project is initialized, so the
        // progress events sent below appear in it.
        StartupManager.getInstance(project).runWhenProjectIsInitialized {
            BuildContentManager.getInstance(project).orCreateToolWindow.activate(null)
        }

        val projectName = projectDirIO.name

        // The directory path serves as both the linked external project path and the IDE project
        // file directory.
        val projectData = ProjectData(SwiftPackageManagerConstants.SYSTEM_ID, projectName, projectDirIO.path, projectDirIO.path)
        val projectNode = DataNode(ProjectKeys.PROJECT, projectData, null)

        val modulePath = File(projectDirIO.path, ".idea")
        val moduleNode = projectNode.createChild(
            ProjectKeys.MODULE,
            ModuleData(projectName, SwiftPackageManagerConstants.SYSTEM_ID, ModuleTypeManager.getInstance().defaultModuleType.id, projectName, modulePath.path, workspacePath)
        )

        val workspace = SwiftPackageManagerWorkspace.getInstance(project)
        // Dependencies are resolved before the state import below, which collects target
        // information from the package project.
        resolveDependenciesWithProgress(id, workspace, listener, progressIndicator)

        val resolveConfigurationHelper = SwiftPackageManagerResolveConfigurationHelper.getInstance(project)
        // The state import runs as the callback of resolveProjectConfigurations. The
        // configurations registered with this same helper by addResolveConfigurations are
        // therefore added during this call.
        val configurations = resolveConfigurationHelper.resolveProjectConfigurations(projectNode) {
            workspace.state = importWorkspaceStateWithProgress(id, project, workspace, listener, progressIndicator)
        }

        // A null state, which occurs when the workspace has no package project, ends the import
        // with no data. By this point the callback has already overwritten any earlier state.
        workspace.state ?: return null

        // The returned configurations are copied into a mutable set for the external module data.
        moduleNode.createChild(ExternalModule.OC_MODULE_KEY, ExternalModuleImpl(configurations.toMutableSet()))

        setUpRunConfigurations(workspace)

        return projectNode
    }

    /**
     * invokeLater defers run-configuration setup to the UI thread after the resolve returns. The
     * disposed check covers a project that was closed before the callback runs.
     */
    private fun setUpRunConfigurations(workspace: SwiftPackageManagerWorkspace) {
        ApplicationManager.getApplication().invokeLater {
            val project = workspace.project
            if (project.isDisposed) return@invokeLater

            workspace.setUpRunConfigurations()
        }
    }

    /**
     *  Resolves the package dependencies, reporting the operation start and finish to the listener.
     */
    private fun resolveDependenciesWithProgress(
        taskId: ExternalSystemTaskId,
        workspace: SwiftPackageManagerWorkspace,
        listener: ExternalSystemTaskNotificationListener,
        progressIndicator: ProgressIndicator,
    ) {
        val operationName = "project-resolve"

        // Read in finally to choose the finish result: success, cancelled failure, or plain
        // failure.
        var successfullyFinished = false
        var wasCancelled = false
        val operationTitle = message("resolve.project")
        // The random UUID keeps ids unique across repeated imports, and the same id links the
        // start event to the finish event.
        val eventId = "$operationName:${UUID.randomUUID()}"
        val taskDescriptor = TaskOperationDescriptorImpl(
            operationTitle,
            System.currentTimeMillis(),
            operationName
        )
        val startEvent = ExternalSystemStartEventImpl(
            eventId,
            null,
            taskDescriptor
        )

        listener.onStatusChange(ExternalSystemTaskExecutionEvent(taskId, startEvent))
        val resolveListener = SwiftPackageManagerResolveListener(taskId, eventId, listener)

        try {
            // With no package project, the safe call skips resolution and the operation still
            // counts as successful.
            workspace.swiftPackageProject?.resolveDependencies(resolveListener, progressIndicator)
            successfullyFinished = true
        } catch (exc: Throwable) {
            // The exception is logged only in unit-test mode. In the IDE it propagates to
            // resolveProjectInfo, which wraps it.
            if (ApplicationManager.getApplication().isUnitTestMode) {
                SwiftPackageManagerLog.LOG.warn("SwiftPM project ${operationName} failed", exc)
            }
            wasCancelled = (exc is ImportCanceledException || exc is ProcessCanceledException)
            // Rethrown unchanged after the flags are set, so finally reports failure and the
            // caller still receives the exception.
            throw exc
        } finally {
            reportTaskFinish(taskId, eventId, taskDescriptor, successfullyFinished, wasCancelled, listener)
        }
    }

    /**
     * Sends the finish event that pairs with an earlier start event through the shared eventId,
     * timed from the descriptor's start time to now. A cancellation gives a failure result
     * carrying one cancel message. Any other error gives a failure result with an empty failure
     * list, so the exception text does not appear in this event.
     */
    private fun reportTaskFinish(
        id: ExternalSystemTaskId,
        eventId: String,
        startTaskOperationDescriptor: TaskOperationDescriptorImpl,
        successfullyFinished: Boolean,
        wasCancelled: Boolean,
        listener: ExternalSystemTaskNotificationListener
    ) {
        val startTime = startTaskOperationDescriptor.eventTime
        val currentTime = System.currentTimeMillis()

        val operationResult =
            if (successfullyFinished) {
                SuccessResultImpl(startTime, currentTime, true)
            } else {
                val failure =
                    if (wasCancelled) FailureImpl(null, message("import.operation.canceled"), emptyList())
                    else null
                FailureResultImpl(startTime, currentTime, listOfNotNull(failure))
            }

        val importFinishEvent = ExternalSystemFinishEventImpl(
            eventId,
            null,
            startTaskOperationDescriptor,
            operationResult
        )

        listener.onStatusChange(ExternalSystemTaskExecutionEvent(id, importFinishEvent))
    }

    /**
     * Uses the same start and finish event pattern as dependency resolution, but returns the new
     * state. Target info is collected first, because addResolveConfigurations reads the collected
     * manifests and targets. Missing system packages are checked last.
     */
    internal fun importWorkspaceStateWithProgress(
        taskId: ExternalSystemTaskId,
        project: Project,
        workspace: SwiftPackageManagerWorkspace,
        listener: ExternalSystemTaskNotificationListener,
        progressIndicator: ProgressIndicator
    ) : SwiftPackageManagerWorkspace.State? {
        val operationName = "project-import"

        var successfullyFinished = false
        var wasCancelled = false
        var state: SwiftPackageManagerWorkspace.State? = null
        val operationTitle = message("import.project")
        val eventId = "$operationName:${UUID.randomUUID()}"
        val taskDescriptor = TaskOperationDescriptorImpl(operationTitle, System.currentTimeMillis(), operationName)
        val startEvent = ExternalSystemStartEventImpl(eventId, null, taskDescriptor)

        listener.onStatusChange(ExternalSystemTaskExecutionEvent(taskId, startEvent))
        val resolveListener = SwiftPackageManagerResolveListener(taskId, eventId, listener)

        try {
            // Yields null when the workspace has no package project, which still counts as a
            // successful operation.
            state = workspace.swiftPackageProject?.let { packageProject ->
                val state = workspace.createState()
                packageProject.collectTargetsInfo(state, packageProject, progressIndicator)
                addResolveConfigurations(state, project)
                checkSystemPackagesInstalled(state)
                state
            }

            successfullyFinished = true

        } catch(exc: Throwable) {
            if (ApplicationManager.getApplication().isUnitTestMode) {
                SwiftPackageManagerLog.LOG.warn("SwiftPM project ${operationName} failed", exc)
            }
            wasCancelled = (exc is ImportCanceledException || exc is ProcessCanceledException)
            throw exc
        } finally {
            reportTaskFinish(taskId, eventId, taskDescriptor, successfullyFinished, wasCancelled, listener)
        }

        return state
    }

    /**
     * Generic form of the start and finish handling in the two methods above. It emits a start
     * event, runs operation with a listener tied to the same event id, and in finally reports
     * success, cancellation or failure. Because the function is inline, the lambda's body is
     * placed in the caller.
     */
    private inline fun <T> performOperationWithProgress(
        operationName: String,
        taskDisplayTitle: String,
        taskId: ExternalSystemTaskId,
        listener: ExternalSystemTaskNotificationListener,
        operation: (SwiftPackageManagerResolveListener) -> T,
    ): T {

        val eventId = "$operationName:${UUID.randomUUID()}"
        val taskDescriptor = TaskOperationDescriptorImpl(
            taskDisplayTitle,
            System.currentTimeMillis(),
            operationName
        )
        val startEvent = ExternalSystemStartEventImpl(
            eventId,
            null,
            taskDescriptor
        )

        listener.onStatusChange(ExternalSystemTaskExecutionEvent(taskId, startEvent))
        val resolveListener = SwiftPackageManagerResolveListener(taskId, eventId, listener)
        var successfullyFinished = false
        var wasCancelled = false

        try {
            val result = operation(resolveListener)
            successfullyFinished = true
            // The flag is set before returning, so finally reports success.
            return result
        } catch (exc: Throwable) {
            if (ApplicationManager.getApplication().isUnitTestMode) {
                SwiftPackageManagerLog.LOG.warn("SwiftPM project ${operationName} failed", exc)
            }
            wasCancelled = (exc is ImportCanceledException || exc is ProcessCanceledException)
            throw exc
        } finally {
            reportTaskFinish(taskId, eventId, taskDescriptor, successfullyFinished, wasCancelled, listener)
        }
    }

    /**
     * Collects each package that is reported as not installed, across all system target providers
     * applicable on this machine. A package listed by several targets is added once per listing.
     * If nothing is missing, no notification is sent.
     */
    private fun checkSystemPackagesInstalled(state: SwiftPackageManagerWorkspace.State) {
        // check if system packages are installed and notify user about installation otherwise
        val systemProvidersPackages = SmartList<String>()
        for (target in state.systemTargetsProviders.values.flatten()) {
            if (SwiftPackageManagerSystemModuleResolver.isApplicable(target)) {
                for (packageName in target.packages) {
                    if (!SwiftPackageManagerSystemModuleResolver.instance.isInstalled(packageName)) {
                        systemProvidersPackages.add(packageName)
                    }
                }
            }
        }

        if (systemProvidersPackages.isNotEmpty())
            Notifications.Bus.notify(SwiftPackageManagerInstallSystemPackageAction.createNotification(systemProvidersPackages))
    }

    /**
     * Registers one manifest configuration per package. Then, for each target whose source root
     * resolves in the VFS, it registers one configuration per build configuration, covering every
     * file under that root. System targets get system configurations. Other targets get source
     * configurations, with the last argument true only for targets that are neither tests nor
     * executables.
     */
    private fun addResolveConfigurations(state: SwiftPackageManagerWorkspace.State, project: Project) {
        val resolveConfigurationHelper = SwiftPackageManagerResolveConfigurationHelper.getInstance(project)

        for ((packageName, manifestFile) in state.manifests) {
            // The lookup does not refresh, so each manifest must already be known to the VFS.
            // Otherwise !! throws and the whole import fails through resolveProjectInfo.
            val manifestVFile = VfsUtil.findFileByIoFile(manifestFile, false)!!
            resolveConfigurationHelper.addManifestConfiguration(packageName, manifestVFile)
        }

        for (target in state.targets.values) {
            val sourceRoot = state.getSourceRoot(target.targetId) ?: continue
            // This lookup refreshes, so newly created source roots are found. Roots that are still
            // missing are skipped without a message.
            val sourceRootVirtualFile = VfsUtil.findFileByIoFile(sourceRoot, true) ?: continue

            // traverseRoot runs once per build configuration, so the source tree is walked again
            // for each one.
            target.buildConfigurations.forEach { buildCfg ->
                val wd = buildCfg.buildWorkingDir
                // mkdir creates only the last path element, not missing parents. A failure is only
                // logged, and registration continues.
                if (!wd.exists()) {
                    val result = wd.mkdir()
                    if (!result)
                        SwiftPackageManagerLog.LOG.warn("Failed to create working build directory")
                }

                if (target.targetInfo.isSystem) {
                    resolveConfigurationHelper.addSystemConfiguration(target.targetId, traverseRoot(sourceRootVirtualFile))
                }
                else
                {
                    resolveConfigurationHelper.addSourceConfiguration(target.targetId,
                                                                      traverseRoot(sourceRootVirtualFile),
                                                                      !target.isTest && !target.isExecutable)
                }
            }
        }
    }

    /**
     * Returns every non-directory file under root at any depth, as a set. Returning
     * super.visitFile keeps the visitor descending into subdirectories.
     */
    private fun traverseRoot(root: VirtualFile): Set<VirtualFile> {

        fun visitDirectory(root: VirtualFile): Set<VirtualFile> {
            val files = hashSetOf<VirtualFile>()
            VfsUtil.visitChildrenRecursively(root, object : VirtualFileVisitor<Any?>() {
                override fun visitFile(file: VirtualFile): Boolean {
                    if (!file.isDirectory) {
                        files.add(file)
                    }
                    return super.visitFile(file)
                }
            })

            return files
        }

        return visitDirectory(root)
    }

    /**
     * Removing the entry before cancelling means a second cancel for the same task finds nothing.
     * The method returns true even when the task was not running.
     */
    override fun cancelTask(
        taskId: ExternalSystemTaskId,
        listener: ExternalSystemTaskNotificationListener
    ): Boolean {
        runningTasks.remove(taskId)?.cancel()
        return true
    }

    /**
     * Logs at error level in unit-test mode and at warning level otherwise. The first notification
     * offers a link that opens the settings.
     */
    private fun notifyToolchainNotConfigured(project: Project) {
        val toolchainPath = SwiftToolchainLayout.TOOLCHAIN_PATH
        // The message includes the toolchain path currently read from the layout, so the log shows
        // the value that was in effect.
        val errorMessage = StringBuilder("Toolchain not configured: set via preferences UI or env var (SWIFT_TOOLCHAIN_PATH), current value: $toolchainPath")

        if (ApplicationManager.getApplication().isUnitTestMode) {
            SwiftPackageManagerLog.LOG.error(errorMessage.toString())
        }
        else {
            SwiftPackageManagerLog.LOG.warn(errorMessage.toString())
        }

        if (!alreadyNotified) {
            Notifications.Bus.notify(Notification(
                NotificationGroup.createIdWithTitle(
                    "Swift Package Manager",
                    message("swift.package.manager")
                ),
                SwiftLanguageBundle.message("settings.swift.toolchain.path.invalid"),
                "",
                NotificationType.ERROR)
                .addAction(SetUpToolchainAction(project)), project)
        }

        alreadyNotified = true
    }

    /**
     * Unlike the toolchain notice, this notification has a message body but no action. It shares
     * the flag with that notice, so only one of the two is ever shown.
     */
    private fun notifyOutdatedCompilerVersion(project: Project, version: Version) {
        SwiftPackageManagerLog.LOG.warn("outdated compiler version: $version")
        if (!alreadyNotified) {
            Notifications.Bus.notify(Notification(
                NotificationGroup.createIdWithTitle(
                    "Swift Package Manager",
                    message("swift.package.manager")
                        ),
                message("compiler.version.outdated.title"),
                message("compiler.version.outdated.message"),
                NotificationType.ERROR
            ), project)
        }
        alreadyNotified = true
    }

    /**
     * Opens the package manager settings page for the project the notification was raised for.
     */
    private class SetUpToolchainAction(val project: Project)
        : DumbAwareAction(message("toolchain.configure.link")) {
        override fun actionPerformed(e: AnActionEvent) {
            ShowSettingsUtil.getInstance().showSettingsDialog(project, SwiftPackageManagerConfigurable::class.java)
        }
    }

}
