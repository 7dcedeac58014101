/*
 * Tracks the SwiftPM package project behind an IDE project, links it to the external system, keeps
 * its computed package state cached on disk, and reacts to file, run-configuration and build
 * events. updateSwiftPackageProject is the entry point. A non-null package opens the workspace: it
 * stores the package, subscribes listeners, initializes, and then either links or marks the
 * project dirty. A null package closes it: it disconnects listeners, unlinks, unloads and clears
 * state. Assigning state writes the per-project cache file, rebuilds the lookup maps in
 * ComputedState and bumps the include-dir tracker when the C include dirs change. loadState reads
 * that cache only before initialization, and initializeAndStart queues a refresh when no state
 * exists.
 */
package com.jetbrains.swift.swiftpm

import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.ide.impl.TrustedProjects
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManagerEx
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode
import com.intellij.openapi.externalSystem.service.project.ExternalProjectRefreshCallback
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.getProjectCachePath
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.DefaultModificationTracker
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.util.Consumer
import com.intellij.util.ThreeState
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.io.inputStream
import com.intellij.util.io.outputStream
import com.intellij.util.messages.MessageBusConnection
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData
import com.jetbrains.cidr.execution.ExecutableData
import com.jetbrains.cidr.execution.build.CidrBuildListener
import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.external.system.workspace.ExternalWorkspace
import com.jetbrains.cidr.external.system.workspace.ExternalWorkspaceListener
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import com.jetbrains.swift.languageKind.SwiftLanguageKind
import com.jetbrains.swift.swiftpm.codeinsight.resolve.SwiftPackageManagerDependenciesManager
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerBuildTarget
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerResolveConfigurationHelper
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerRunConfiguration
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerRunConfigurationBase
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerRunConfigurationModificationListener
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerRunConfigurationType
import com.jetbrains.swift.swiftpm.execution.testing.SwiftPackageManagerTestRunConfiguration
import com.jetbrains.swift.swiftpm.execution.testing.SwiftPackageManagerTestRunConfigurationType
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest
import com.jetbrains.swift.swiftpm.project.StandaloneSwiftPackageProject
import com.jetbrains.swift.swiftpm.project.SwiftPackageManagerProjectOpenProcessor
import com.jetbrains.swift.swiftpm.project.SwiftPackageManagerProjectSettings
import com.jetbrains.swift.swiftpm.project.SwiftPackageProject

import java.io.File
import java.io.IOException
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.nio.file.Path
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.jvm.JvmName
import kotlin.jvm.JvmStatic

import org.jdom.Element

/**
 * Persisted under this component name; the package State itself is serialized separately to the
 * cache file by saveState and loadState.
 */
@com.intellij.openapi.components.State(name = "SwiftPackageManagerWorkspace")
class SwiftPackageManagerWorkspace(project: Project) : ExternalWorkspace(project) {

    /**
     * Set by openWorkspace and cleared by closeWorkspaceIfNeeded; while it is null, load returns
     * false and projectOpened returns before the base open.
     */
    @Volatile
    var swiftPackageProject: SwiftPackageProject? = null
    /**
     * When true, projectOpened skips creating a StandaloneSwiftPackageProject even if the
     * workspace is linked.
     */
    @Volatile
    var isDependentWorkspace: Boolean = false

    /**
     * Non-null exactly while the message bus subscriptions are active; setUpListenersIfNeeded uses
     * it to avoid subscribing twice.
     */
    private var connection: MessageBusConnection? = null

    /**
     * Lookup maps derived from state by its setter; it becomes null whenever state is set to null.
     */
    private var computedState: ComputedState? = null

    // Modification tracker is incremented every time a workspace update has finished
    val reloadTracker: ModificationTracker =
        if (ApplicationManager.getApplication().isUnitTestMode) TimeAwareModificationTracker()
        else SimpleModificationTracker()

    /**
     * Incremented only by fireIncludeDirsChangedIfNeeded, when a new state carries a different
     * cTargetsIncludeDirs set than the old one.
     */
    val cTargetsIncludeDirTracker = DefaultModificationTracker()

    /**
     * Roots for which SwiftPackageManifest.find returns null are dropped, so the list can be
     * shorter than the set of roots.
     */
    val packageManifests: List<File>
        get() {
            return swiftPackageRoots.mapNotNull { packageRoot ->
                SwiftPackageManifest.find(packageRoot)?.let { VfsUtil.virtualToIoFile(it) }
            }
        }

    val remoteDependencyPackages: List<SwiftPackageManagerDependenciesManager.SwiftPackageData>
        get() = swiftPackageProject?.allRemotePackageDependencies ?: emptyList()

    fun hasSwiftPackageProject(): Boolean = swiftPackageProject != null

    val targetsFromLocalPackages: List<SwiftPackageManagerBuildTarget>
        get() = computedState?.targetsFromLocalPackages ?: emptyList()

    private val swiftPackageRoots: Set<VirtualFile>
        get() = swiftPackageProject?.swiftPackageRoots ?: emptySet()

    /**
     * Returns whether cached workspace data must be reloaded (open) or was actually cleared
     * (close).
     */
    fun updateSwiftPackageProject(swiftPackageProject: SwiftPackageProject?): Boolean {
        return if (swiftPackageProject != null) {
            openWorkspace(swiftPackageProject)
        } else {
            closeWorkspaceIfNeeded()
        }
    }

    /**
     * With an UNSURE trust state a reload is always requested; otherwise the package hash is
     * compared with the hash stored by createState. Example: state saved with hash 42 and a new
     * package hashing to 42 gives false, so markProjectDirty is skipped. A null state never
     * matches, so the result is true.
     */
    private fun openWorkspace(newSwiftPackageProject: SwiftPackageProject): Boolean {
        val shouldReloadWorkspaceCache =
            if (TrustedProjects.getTrustedState(project) != ThreeState.UNSURE) {
                newSwiftPackageProject.hashCode() != state?.swiftPackageProjectHash
            } else {
                true
            }

        // The package and listeners are set up before the directory and initialization checks, so
        // they stay in place even when those checks return early.
        this.swiftPackageProject = newSwiftPackageProject

        setUpListenersIfNeeded()

        val projectPath = newSwiftPackageProject.projectDir.path
        val projectDir = File(projectPath)
        // A missing project directory only logs; no linking or dirty marking happens, but the
        // reload flag is still returned.
        if (!projectDir.isDirectory) {
            SwiftPackageManagerLog.LOG.info("Failed to initialise external project $projectDir")
            return shouldReloadWorkspaceCache
        }

        if (!isInitialized) {
            if (!initialize(projectDir)) {
                SwiftPackageManagerLog.LOG.warn("Failed to initialise swift package workspace, " +
                        "with package project at $projectDir")
                return shouldReloadWorkspaceCache
            }
        }

        // If no SwiftPM settings are linked yet, a default settings entry for this path is linked;
        // otherwise, when the hash changed, the path is only marked dirty for the external
        // projects watcher.
        if (shouldLinkExternalSystem()) {
            val settings = SwiftPackageManagerProjectSettings.createDefault()
            settings.externalProjectPath = projectPath

            linkExternalProject(settings)
        } else if (shouldReloadWorkspaceCache) {
            markProjectDirty()
        }

        return shouldReloadWorkspaceCache
    }

    /**
     * True when the external-system settings for the SwiftPM system id hold no linked projects.
     */
    private fun shouldLinkExternalSystem() =
            ExternalSystemApiUtil.getSettings(project, SwiftPackageManagerConstants.SYSTEM_ID)
                    .linkedProjectsSettings.isEmpty()

    /**
     * A project opened from a package file is first linked to that file's parent directory; a
     * linked, non-dependent workspace then builds its package project. Without a package project,
     * the base open is skipped.
     */
    override fun projectOpened() {
        SwiftPackageManagerProjectOpenProcessor.getProjectFileIfOpened(myProject)?.let {
            linkWithProject(it.toNioPath().parent)
        }

        if (isLinked && !isDependentWorkspace) {
            StandaloneSwiftPackageProject.create(project)?.let { updateSwiftPackageProject(it) }
        }

        if (!hasSwiftPackageProject()) {
            return
        }

        super.projectOpened()
    }

    /**
     * Links the given root and then runs the same open sequence as projectOpened.
     */
    fun linkAndLoad(packageRootDir: Path) {
        linkWithProject(packageRootDir)
        projectOpened()
    }

    override fun load(projectOpening: Boolean): Boolean = hasSwiftPackageProject() && super.load(projectOpening)

    /**
     * Always returns a new WorkspaceToolEnvironment; the toolchain name, problems, functional
     * check and missing-toolchain callback are ignored.
     */
    override fun createEnvironment(project: Project?, toolchainNameOrNullForDefault: String?, problems: EnvironmentProblems, checkIfFunctional: Boolean, onMissingToolchain: Runnable?): CidrToolEnvironment = WorkspaceToolEnvironment()


    /**
     * Idempotent while connection is set; removeListeners resets it so a later call subscribes
     * again.
     */
    private fun setUpListenersIfNeeded() {
        if (connection != null) {
            return
        }

        val newConnection = project.messageBus.connect()

        // File events update per-target source configurations through SourceDirectoriesListener.
        newConnection.subscribe(VirtualFileManager.VFS_CHANGES, SourceDirectoriesListener())
        newConnection.subscribe(RunManagerListener.TOPIC, SwiftPackageManagerRunConfigurationModificationListener())
        newConnection.subscribe(CidrBuildListener.TOPIC, WorkspaceBuildListener(this))
        // The cast holds in both test and normal mode, because TimeAwareModificationTracker
        // extends SimpleModificationTracker.
        newConnection.subscribe(ExternalWorkspaceListener.TOPIC, object : ExternalWorkspaceListener {
            override fun updateFinished(workspace: ExternalWorkspace) {
                (reloadTracker as SimpleModificationTracker).incModificationCount()
            }
        })

        connection = newConnection
    }

    /**
     * Does nothing to the bus when not connected, and clears the field so the next open
     * resubscribes.
     */
    private fun removeListeners() {
        connection?.disconnect()
        connection = null
    }

    val cTargetsIncludeDirs: Set<File>
        get() = state?.cTargetsIncludeDirs ?: emptySet()

    override fun shouldReportMessages() = false

    override fun getClientKey(): String = SwiftPackageManagerConstants.SYSTEM_ID.id
    val buildRoot: File? get() = swiftPackageProject?.buildRoot

    /**
     * The configuration counts as SwiftPM when its unique id yields a target id that is either a
     * known target in state or a manifest id; manifest ids pass even without state.
     */
    fun isSwiftPackageConfiguration(configuration: OCResolveConfiguration): Boolean {
        val targetId =
            SwiftPackageManagerResolveConfigurationHelper.targetId(configuration.uniqueId)
        if (targetId == null) {
            return false
        }
        val target = state?.targets?.get(targetId)
        return target != null || targetId.isManifest
    }

    /**
     * Returns the first external module whose module data is owned by the SwiftPM system id, or
     * null when there is none.
     */
    fun findExternalModule(): kotlin.Pair<ModuleData, ExternalModule>? {
        return ExternalWorkspace.findExternalModules(project)
                .firstOrNull { externalModule -> externalModule.first.owner == SwiftPackageManagerConstants.SYSTEM_ID }
    }

    /**
     * When the cache invalidator is flagged, caches are deleted and state is set to null; the
     * setter then rewrites an empty cache. After a successful base start with no state, a refresh
     * is queued until ExternalProjectsManager is initialized.
     */
    override fun initializeAndStart(): Boolean {
        val workspaceCacheInvalidator = SwiftPackageManagerWorkspaceCacheInvalidator.instance
        if (workspaceCacheInvalidator.isInvalidated) {
            workspaceCacheInvalidator.deleteCaches()
            state = null // Make sure the project is refreshed below
        }
        val result = super.initializeAndStart()
        if (result && state == null) {
            ExternalProjectsManager.getInstance(project).runWhenInitialized { refreshProject() }
        }
        return result
    }

    /**
     * Linking is posted to the application via invokeLater. On success, listeners are resubscribed
     * if a close disconnected them in the meantime; failure is only logged.
     */
    private fun linkExternalProject(settings: SwiftPackageManagerProjectSettings) {
        val callback = Consumer { success: Boolean ->
            if (!success) {
                SwiftPackageManagerLog.LOG.warn("Error while loading SPM project")
            } else {
                setUpListenersIfNeeded()
            }
        }
        ApplicationManager.getApplication().invokeLater(
                LinkExternalProjectTask(this, settings, callback))
    }

    /**
     * The order is disconnect, unlink, unload, then clear. Clearing state rewrites the cache and
     * drops computedState, and content roots are updated synchronously. Returns true only when
     * state or the package project was non-null.
     */
    private fun closeWorkspaceIfNeeded(): Boolean {
        removeListeners()

        if (isLinked) {
            unlink()
        }

        if (isInitialized) {
            unload(false)
        }

        if (state != null || swiftPackageProject != null) {
            state = null
            swiftPackageProject = null

            updateContentRootsBlocking()
            return true
        }
        return false
    }

    /**
     * Does nothing when no package project or project dir is available.
     */
    private fun markProjectDirty() {
        val projectPath = swiftPackageProject?.projectDir?.path ?: return
        val externalProjectsWatcher = ExternalProjectsManager.getInstance(project).externalProjectsWatcher
        externalProjectsWatcher.markDirty(projectPath)
    }

    /**
     * Uses executionMode (modal and synchronous in unit tests, background and asynchronous
     * otherwise); project.basePath!! throws for a project without a base path.
     */
    fun refreshProject(callback: ExternalProjectRefreshCallback? = null) {
        ExternalSystemUtil.refreshProject(
                project.basePath!!,
                ImportSpecBuilder(project, SwiftPackageManagerConstants.SYSTEM_ID)
                        .use(executionMode)
                        .callback(callback)
        )
    }

    /**
     * Every source root known to state becomes an explicit source folder before the package
     * project adds its own roots; without state, the base info is returned unchanged.
     */
    override fun collectRootsInfo(contentRoot: File?): OCRootsSynchronizer.RootsInfo {
        val info = super.collectRootsInfo(contentRoot)
        val state = this.state ?: return info
        info.explicitSourceFolders.addAll(state.sourceRoots.keys)

        swiftPackageProject?.collectRootsInfo(info)

        return info
    }

    /**
     * Stores the package project's hash, or 0 with none, for the comparison in openWorkspace.
     */
    fun createState() = State(swiftPackageProject?.hashCode() ?: 0)

    /**
     * Must run on the dispatch thread with a non-null state. First it removes SwiftPM
     * configurations that fail checkConfiguration and are unmodified. Then, for each root, it adds
     * one run configuration per executable target and one test configuration per test target of
     * that root's manifest. Example: targets App (executable), AppTests (test) and Core (neither)
     * give two configurations.
     */
    @Suppress("DialogTitleCapitalization")
    fun setUpRunConfigurations() {
        ApplicationManager.getApplication().assertIsDispatchThread()

        SwiftPackageManagerLog.LOG.assertTrue(state != null)

        val runManager = RunManager.getInstance(myProject)
        val runConfigurationsToRemove = runManager.allSettings.filter { settings ->
            val configuration = settings.configuration
            if (configuration !is SwiftPackageManagerRunConfigurationBase) {
                return@filter false
            }
            try {
                configuration.checkConfiguration()
                return@filter false
            } catch (e: RuntimeConfigurationException) {
                return@filter !configuration.isModified
            }
        }
        runConfigurationsToRemove.forEach { runManager.removeConfiguration(it) }

        for (projectDir in swiftPackageRoots) {
            // Throws if a package root has no manifest.
            val mainManifest = SwiftPackageManifest.find(projectDir)!!
            val targets = state!!.targets.values
            // Only targets declared by this root's own manifest are used; targets from other
            // manifests get no configurations.
            val mainTargets = targets.filter { FileUtil.filesEqual(it.manifest, VfsUtil.virtualToIoFile(mainManifest)) }
            val configs = mainTargets.filter { it.isExecutable }.map { createExecutableConfiguration(it) } +
                    mainTargets.filter { it.isTest }.map { createTestConfiguration(it) }
            configs.forEach { runManager.addConfiguration(it) }
        }

        // Picks the first configuration only when nothing is selected, so an existing user
        // selection is kept.
        if (runManager.selectedConfiguration == null) {
            runManager.selectedConfiguration = runManager.allSettings.firstOrNull()
        }
    }

    private fun createExecutableConfiguration(target: SwiftPackageManagerBuildTarget): RunnerAndConfigurationSettings {
        val factory = SwiftPackageManagerRunConfigurationType.getInstance().factory
        val runConfig = SwiftPackageManagerRunConfiguration(project, factory, target.name)
        return createConfiguration(target, runConfig, factory)
    }

    private fun createTestConfiguration(target: SwiftPackageManagerBuildTarget): RunnerAndConfigurationSettings {
        val factory = SwiftPackageManagerTestRunConfigurationType.getInstance().factory
        val runConfig = SwiftPackageManagerTestRunConfiguration(project, factory, target.name)
        return createConfiguration(target, runConfig, factory)
    }

    /**
     * Target data is built from the project name, target name and configuration name, and the
     * executable data comes from that same target; data.target!! throws if it is null.
     */
    private fun createConfiguration(target: SwiftPackageManagerBuildTarget, runConfig: SwiftPackageManagerRunConfigurationBase, factory: ConfigurationFactory): RunnerAndConfigurationSettings {
        val data =
            BuildTargetAndConfigurationData(project.name, target.name, runConfig.name)
        runConfig.targetAndConfigurationData = data

        val target = data.target!!
        runConfig.executableData = ExecutableData(target)

        return RunManager.getInstance(myProject).createConfiguration(runConfig, factory)
    }

    /**
     * The lookup is keyed by a manifest's parent directory, so passing the package directory
     * itself is required; returns null with no state.
     */
    @NlsSafe
    fun getPackageName(packageDir: File): String? = computedState?.packageDirToPackageName?.get(packageDir)

    /**
     * Returns the name of the package declaring this target, or null when unknown or there is no
     * state.
     */
    fun findPackageByTarget(targetName: String) = computedState?.targetToPackage?.get(targetName)

    internal val executionMode: ProgressExecutionMode =
            if (ApplicationManager.getApplication().isUnitTestMode) ProgressExecutionMode.MODAL_SYNC
            else ProgressExecutionMode.IN_BACKGROUND_ASYNC

    /**
     * A null state leaves a file holding only the object stream header; a later loadState then
     * hits end of stream in readInt, which is caught as an IOException and logged.
     */
    private fun saveState(state: State?) {
        ObjectOutputStream(getCachePath(project).outputStream().buffered()).use {
            state?.save(it)
        }
    }

    /**
     * Skipped once initialized, so the disk cache never replaces live state. A version mismatch
     * loads null, and assigning state here rewrites the cache through the setter.
     */
    override fun loadState(element: Element) {
        super.loadState(element)
        if (isInitialized) {
            return
        }
        var exception: Exception? = null
        try {
            ObjectInputStream(getCachePath(project).inputStream().buffered()).use {
                state = State.load(it)
            }
        } catch (e: IOException) {
            exception = e
        } catch (e: ClassNotFoundException) {
            exception = e
        } catch (e: InvalidClassException) {
            exception = e
        }
        if (exception != null) {
            SwiftPackageManagerLog.LOG.info("Failed to load SwiftPM state from cache, will refresh the project", exception)
        }
    }

    @get:JvmName("getState_2")
    var state: State? = null
        set(value) {
            saveState(value)
            computedState = value?.let { ComputedState(it) }
            fireIncludeDirsChangedIfNeeded(field, value)
            field = value
        }

    /**
     * Sets compare by content, so a null old state against an empty new set still counts as a
     * change and increments the tracker.
     */
    private fun fireIncludeDirsChangedIfNeeded(oldState: State?, newState: State?) {
        if (oldState?.cTargetsIncludeDirs != newState?.cTargetsIncludeDirs) {
            cTargetsIncludeDirTracker.incModificationCount()
        }
    }

    /**
     * Only manifest target ids resolve; the manifest file is then looked up by package name in
     * state.
     */
    fun findManifestFile(configuration: OCResolveConfiguration): File? {
        val targetId = SwiftPackageManagerResolveConfigurationHelper.targetId(configuration.uniqueId)
                ?: return null
        if (!targetId.isManifest) {
            return null
        }
        return state?.manifests?.get(targetId.packageName)
    }

    /**
     * The ancestor check is non-strict, so a package root itself counts as belonging to the
     * package.
     */
    fun isFileFromSwiftPackage(file: VirtualFile?): Boolean {
        if (file == null) {
            return false
        }
        return swiftPackageRoots.any { VfsUtil.isAncestor(it, file, false) }
    }

    fun isSwiftPackageRoot(file: VirtualFile) = swiftPackageRoots.contains(file)


    private class ComputedState(state: State) {
        // toMap keeps the last entry, so if two manifests share a parent directory, the later
        // package name wins.
        val packageDirToPackageName: Map<File, String> = state.manifests
            .map { (packageName, manifestFile) ->
                // package dir must be the same as the manifest's parent dir
                manifestFile.parentFile to packageName
            }.toMap()

        // Keeps only targets whose package name matches one of the main manifest packages, which
        // excludes targets of remote dependencies.
        val targetsFromLocalPackages = state.targets
            .filterKeys { target -> state.packageMainManifests.any { it.name == target.packageName } }
            .values.toList()

        val targetToPackage = computeTargetToPackageMap(state)

        // If a target name appears in several packages, the package iterated last wins.
        private fun computeTargetToPackageMap(state: State): Map<String, String> {
            val result = LinkedHashMap<String, String>()
            for ((packageName, targets) in state.packageTargets) {
                for (targetName in targets) {
                    result[targetName] = packageName
                }
            }
            return result
        }
    }


    /**
     * Records the wall-clock time of the last increment; the method is synchronized so concurrent
     * increments update the count and time together.
     */
    class TimeAwareModificationTracker : SimpleModificationTracker() {
        @Volatile
        var modificationTime: Long = 0

        @Synchronized
        override fun incModificationCount() {
            super.incModificationCount()
            modificationTime = System.currentTimeMillis()
        }
    }

    inner class SourceDirectoriesListener : BulkFileListener {
        private val resolveConfigurationHelper = SwiftPackageManagerResolveConfigurationHelper.getInstance(project)

        /**
         * Deletions are handled before the change is applied, so the file's source root and target
         * can still be looked up.
         */
        override fun before(events: List<VFileEvent>) {
            for (event in events) {
                if (event is VFileDeleteEvent) {
                    beforeFileDeletion(event)
                }
            }
        }

        override fun after(events: List<VFileEvent>) {
            for (event in events) {
                when (event) {
                    is VFileCreateEvent -> fileCreated(event)
                    is VFileMoveEvent -> fileMoved()
                    is VFilePropertyChangeEvent -> propertyChanged(event)
                }
            }
        }

        /**
         * Returns null when the project is disposed, state is absent, the file has no source root,
         * or that root lies outside every package root.
         */
        private fun findSourceRoot(file: VirtualFile): VirtualFile? {
            if (project.isDisposed) {
                return null
            }
            if (state == null) {
                return null
            }
            val rootManager = ProjectRootManager.getInstance(project)
            val srcRoot = rootManager.fileIndex.getSourceRootForFile(file) ?: return null
            swiftPackageRoots.forEach {
                if (FileUtil.isAncestor(it.path, srcRoot.path, false)) {
                    return srcRoot
                }
            }
            return null
        }

        /**
         * Only files with an extension in allSourceExtensions are mapped; the source root, as an
         * io File, is then looked up in state.sourceRoots.
         */
        private fun findTargetId(file: VirtualFile): SwiftPackageManagerTargetId? {
            val state = state ?: return null
            if (!allSourceExtensions.contains(file.extension)) {
                return null
            }
            val sourceRoot = findSourceRoot(file) ?: return null
            val sourceRootIO = VfsUtil.virtualToIoFile(sourceRoot)
            return state.sourceRoots[sourceRootIO]
        }

        private fun fileCreated(event: VFileCreateEvent) {
            // deletions are handled in before() via VFileDeleteEvent
            val file = event.file ?: return
            val targetId = findTargetId(file) ?: return
            resolveConfigurationHelper.updateSourceConfiguration(
                targetId, SourceFileAdder(file)
            )
        }

        private fun beforeFileDeletion(event: VFileDeleteEvent) {
            val file = event.file
            val targetId = findTargetId(file) ?: return
            resolveConfigurationHelper.updateSourceConfiguration(
                targetId, SourceFileRemover(file)
            )
        }

        /**
         * Moves are not resolved per file; the whole project is marked dirty and reloaded instead.
         */
        private fun fileMoved() {
            markProjectDirty()
        }

        /**
         * Only renames whose name actually changed update the target's source configuration.
         */
        private fun propertyChanged(event: VFilePropertyChangeEvent) {
            if (event.propertyName != VirtualFile.PROP_NAME) {
                return
            }
            if (event.oldValue == event.newValue) {
                return
            }
            val file = event.file
            val targetId = findTargetId(file) ?: return
            resolveConfigurationHelper.updateSourceConfiguration(
                targetId, SourcePropertyChangeAdder(event)
            )
        }
    }


    /**
     * Serializable snapshot of the loaded packages, written after a version int. Its
     * ConcurrentHashMap and concurrent set defaults allow updates from several threads.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    class State(val swiftPackageProjectHash: Int) : Serializable {

        var name: String? = null

        var manifests: MutableMap<String, File> = ConcurrentHashMap()
        var sourceRoots: MutableMap<File, SwiftPackageManagerTargetId> = ConcurrentHashMap()
        var packageTargets: Map<String, Set<String>> = ConcurrentHashMap()
        var packageProducts: MutableMap<String, String> = ConcurrentHashMap()
        var targets: MutableMap<SwiftPackageManagerTargetId, SwiftPackageManagerBuildTarget> = ConcurrentHashMap()
        var products: Map<String, List<String>> = ConcurrentHashMap()

        var cTargetsHeaders: MutableMap<String, File> = ConcurrentHashMap()
        var cTargetsModuleMaps: MutableMap<String, File> = ConcurrentHashMap()
        var cTargetsIncludeDirs: MutableSet<File> = ContainerUtil.newConcurrentSet()

        var systemTargetsIds: MutableSet<SwiftPackageManagerTargetId> = Collections.newSetFromMap(ConcurrentHashMap())
        var systemTargetsProviders: MutableMap<SwiftPackageManagerTargetId, MutableList<SwiftPackageManifest.SystemPackageProvider>> = ConcurrentHashMap()

        var packageMainManifests: MutableList<SwiftPackageManifest.Package> = CopyOnWriteArrayList()
        /**
         * single() throws unless exactly one main manifest is present.
         */
        val mainManifest: SwiftPackageManifest.Package
            get() = packageMainManifests.single()

        /**
         * Reverse lookup that scans every entry and returns the first root mapped to the target;
         * if several match, which one is returned follows map iteration order.
         */
        fun getSourceRoot(targetId: SwiftPackageManagerTargetId): File? =
                sourceRoots.entries.firstOrNull { it.value == targetId }?.key

        fun save(stream: ObjectOutputStream) {
            stream.writeInt(SERIALIZATION_VERSION)
            stream.writeObject(this)
        }

        companion object {
            /**
             * Any cache written with another value loads as null, so changing this number discards
             * older caches.
             */
            const val SERIALIZATION_VERSION = 1006

            /**
             * Returns null when the version differs or the object is not a State; stream and class
             * errors propagate to the caller.
             */
            fun load(stream: ObjectInputStream): State? {
                if (stream.readInt() != SERIALIZATION_VERSION) {
                    return null
                }
                return stream.readObject() as? State
            }
        }
    }


    companion object {

        /**
         * The !! throws if the component is not registered for the project.
         */
        @JvmStatic
        fun getInstance(project: Project) = project.getComponent(SwiftPackageManagerWorkspace::class.java)!!

        /**
         * Shared root under the application system directory; getCachePath derives the per-project
         * file beneath it.
         */
        val cacheRoot: Path = PathManagerEx.getAppSystemDir().resolve("swift-pm")
        /**
         * Source extensions that trigger listener updates: all extensions from OCFileTypeHelpers
         * plus the default Swift source extension.
         */
        val allSourceExtensions: Set<String> = OCFileTypeHelpers.allExtensions() + SwiftLanguageKind.getDefaultSourceExtension()

        fun getCachePath(project: Project): Path = project.getProjectCachePath(cacheRoot)
    }
}
