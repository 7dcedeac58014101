/*
 * Links an abstract C/C++ workspace to a project directory, keeps an optional separate content
 * root, and tracks whether the workspace is initialized. Path and content root changes are stored
 * here, pushed to OCRootsSynchronizer, and for a moved content root also rewritten in the
 * WorkspaceModel module entity. The base state (project dir, content root, ignore flag) goes to
 * and from an XML element through State. After a roots update, afterUpdateContentRoots records
 * source files lying outside every content root, and a later reportFilesOutsideContentRoot call
 * turns them into one warning whose links change the root or silence the warning.
 */
package com.jetbrains.cidr.project.workspace

import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.backend.workspace.toVirtualFileUrl
import com.intellij.platform.workspace.jps.entities.ExcludeUrlEntity
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.modifyContentRootEntity
import com.intellij.platform.workspace.jps.entities.modifySourceRootEntity
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.toBuilder
import com.intellij.ui.HyperlinkAdapter
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import com.intellij.workspaceModel.ide.legacyBridge.ModuleBridge
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.moduleRoots.ModuleSearchPath
import com.jetbrains.cidr.project.CidrChangeProjectContentRootAction
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer.RootsInfo
import org.jdom.Element
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

/**
 * Subclasses supply collectRootsInfo and may override the load, unload and roots hooks; the
 * constructor is protected, so only subclasses create instances.
 */
abstract class CidrWorkspace protected constructor(val project: Project) {
    /**
     * Holds the same Project as project and is exposed as a plain Java field.
     */
    @JvmField
    val myProject: Project = project

    /**
     * Linked means a project directory was set through linkWithProject or loadBaseState; unlink
     * clears it.
     */
    open val isLinked: Boolean
        get() = projectPathOrNull != null

    /**
     * Also true after unlink when a content root is still stored, because unlink clears only the
     * path.
     */
    fun wasLinkedBefore(): Boolean {
        return isLinked || myContentRoot != null
    }

    /**
     * Set in markInitialized and cleared in markUninitialized; volatile so threads that only read
     * it see the latest value.
     */
    @Volatile
    var isInitialized: Boolean = false
        private set

    /**
     * Null means unlinked; projectPath then falls back to the project's base path.
     */
    @Volatile
    protected var projectPathOrNull: Path? = null
        private set
    /**
     * Held only when it differs from the project directory (see setContentRoot); null means the
     * project directory itself serves as the root.
     */
    @JvmField
    @Volatile
    protected var myContentRoot: File? = null

    /**
     * Stays false until the first loadBaseState or noStateLoaded; while false, loadBaseState does
     * not try to preserve the old directory as content root.
     */
    @Volatile
    private var myBaseStateInitialized = false
    /**
     * Filled only by afterUpdateContentRoots; reading it in reportFilesOutsideContentRoot before
     * that throws UninitializedPropertyAccessException.
     */
    @Volatile
    private lateinit var myFilesOutsideRootsToReport: Set<File>
    /**
     * Set by the notification's "ignore" link; reset when the content root changes or when no
     * outside files remain.
     */
    @Volatile
    private var myIgnoreFilesOutsideOfProjectRoot = false
    /**
     * The pending notification from the "Workspace" group; while it is non-null and not expired,
     * no new one is created.
     */
    @Volatile
    private var myFilesOutsideRootsNotification: Notification? = null

    protected fun linkWithProject(projectDir: Path?) {
        LOG.trace { "Linking with project $projectDir" }
        projectPathOrNull = projectDir
    }

    protected fun unlink() {
        LOG.trace { "Unlinking from project $projectPathOrNull" }
        projectPathOrNull = null
    }

    /**
     * Preserving runs before the path is replaced, because preserveContentRootIfNecessary compares
     * against the current path.
     */
    protected fun linkWithProject(projectDir: Path?, preserveContentRoot: Boolean) {
        if (preserveContentRoot) {
            preserveContentRootIfNecessary(projectDir)
        }
        linkWithProject(projectDir)
    }

    // Keeps the current project directory as the content root when the workspace is relinked
    private fun preserveContentRootIfNecessary(newProjectDir: Path?) {
        val projectDir = projectPathOrNull
        // Returns when both old and new paths are null, or when already linked with a content
        // root. Example: linked to /a with no content root and relinked to /b, /a is kept as
        // content root because it differs from /b.
        if (projectDir == null && newProjectDir == null || projectDir != null && myContentRoot != null) {
            return
        }
        // When the old path is null, projectPath falls back to the project base path and can throw
        // NullFallbackProjectPathException.
        setContentRoot(newProjectDir, projectPath.toFile())
    }

    protected fun setContentRoot(projectDir: Path?, newContentRoot: File?) {
        val oldContentRoot = myContentRoot
        // A root equal to the project dir is stored as null. Example: projectDir /p with
        // newContentRoot /p gives null; with /p/src it stores /p/src.
        myContentRoot = if (newContentRoot != null
            && (projectDir == null || !FileUtil.pathsEqual(projectDir.toString(), newContentRoot.path))
        ) newContentRoot else null
        // A changed root may leave a different set of files outside, so the ignore choice is
        // dropped.
        if (!FileUtil.filesEqual(myContentRoot, oldContentRoot)) {
            myIgnoreFilesOutsideOfProjectRoot = false
        }
    }

    protected fun setContentRoot(contentRoot: File?) {
        setContentRoot(projectPathOrNull, contentRoot)
    }

    /**
     * Parent disposable that subclasses can hand to message bus connections.
     */
    protected val myBusConnectionDisposable: Disposable = Disposer.newDisposable()

    /**
     * Returns the content, source, header and module search roots the synchronizer applies for the
     * given content root.
     */
    abstract fun collectRootsInfo(contentRoot: File?): RootsInfo

    open fun shouldEnableRootConfiguration(): Boolean {
        return isLinked
    }

    /** Whether the workspace gives its roots as resolve configuration entities, which the blocking roots update leaves out. */
    open fun isOCResolveConfigurationEntityEnabled(): Boolean = false

    @Deprecated("Use suspend variant instead")
    @RequiresWriteLock
    @ApiStatus.ScheduledForRemoval
    fun updateContentRootsBlocking() {
        // Sends the current stored content root, possibly null, to the synchronizer; the caller
        // must hold the write lock.
        OCRootsSynchronizer.getInstance(myProject).updateRootsBlocking(mapOf(this to myContentRoot))
    }

    suspend fun updateContentRoots() {
        OCRootsSynchronizer.getInstance(myProject).updateRoots(mapOf(this to myContentRoot))
    }

    @Deprecated("Use suspend variant instead")
    @RequiresWriteLock
    @ApiStatus.ScheduledForRemoval
    fun changeContentRootBlocking(contentRoot: VirtualFile) {
        // Cleared first so files outside the new root are reported again.
        myIgnoreFilesOutsideOfProjectRoot = false
        // The module model is edited only when prepareContentRootUrlUpdate builds a change; the
        // roots update below runs in either case.
        val moduleModel = prepareContentRootUrlUpdate(contentRoot)
        if (moduleModel != null) {
            WorkspaceModel.Companion.getInstance(myProject).updateProjectModel(
                "CIDR: update content root URL"
            ) { mutableEntityStorage: MutableEntityStorage -> mutableEntityStorage.applyChangesFrom(moduleModel) }
        }
        // The new root goes straight to the synchronizer; myContentRoot is not assigned in this
        // method.
        val contentRootFile = VfsUtilCore.virtualToIoFile(contentRoot)
        OCRootsSynchronizer.getInstance(myProject).updateRootsBlocking(mapOf(this to contentRootFile))
    }

    @RequiresWriteLock
    suspend fun changeContentRoot(contentRoot: VirtualFile) {
        myIgnoreFilesOutsideOfProjectRoot = false
        val moduleModel = prepareContentRootUrlUpdate(contentRoot)
        if (moduleModel != null) {
            // Same steps as the blocking variant, using the suspending WorkspaceModel.update.
            WorkspaceModel.Companion.getInstance(myProject).update(
                "CIDR: update content root URL"
            ) { mutableEntityStorage: MutableEntityStorage -> mutableEntityStorage.applyChangesFrom(moduleModel) }
        }
        val contentRootFile = VfsUtilCore.virtualToIoFile(contentRoot)
        OCRootsSynchronizer.getInstance(myProject).updateRoots(mapOf(this to contentRootFile))
    }

    /**
     * Builds a copy of the current snapshot in which the module's old content root points at the
     * new URL. It returns null, after logging, when there is no module, no previous root, no
     * module entity or no content root with the old URL.
     */
    private fun prepareContentRootUrlUpdate(newContentRoot: VirtualFile): MutableEntityStorage? {
        val module = OCRootsSynchronizer.getInstance(myProject).getModuleIfExists() as? ModuleBridge
        if (module == null) {
            LOG.info("Cannot update content root URL: no module exists yet")
            return null
        }
        // The old root is the stored content root, or else the linked project dir, in the same
        // order effectiveContentRoot uses.
        val oldContentRoot: String? = myContentRoot?.path ?: projectPathOrNull?.toString()
        if (oldContentRoot == null) {
            LOG.info("Cannot update content root URL: no previous content root")
            return null
        }
        val workspaceModel = WorkspaceModel.Companion.getInstance(
            myProject
        )
        val urlManager = workspaceModel.getVirtualFileUrlManager()
        val oldUrl = urlManager.getOrCreateFromUrl(VfsUtil.pathToUrl(oldContentRoot))
        val newUrl = newContentRoot.toVirtualFileUrl(urlManager)
        val snapshot = workspaceModel.getCurrentSnapshot()
        val moduleEntity: ModuleEntity? = snapshot.resolve<ModuleEntity>(
            module.moduleEntityId
        )
        if (moduleEntity == null) {
            LOG.warn("Cannot update content root URL: module entity not found for " + module.getName())
            return null
        }
        // Content roots are matched by exact VirtualFileUrl equality.
        val oldContentRootEntity = moduleEntity.contentRoots.firstOrNull { r -> r.url == oldUrl }
        if (oldContentRootEntity == null) {
            LOG.warn(
                "Cannot update content root URL: no content root with URL " + oldUrl + " among " +
                        moduleEntity.contentRoots.map { it.url }
            )
            return null
        }
        val builder = snapshot.toBuilder()
        // If the module already has a root at the new URL, the old root's source roots and
        // excludes move into it and the old entity is removed; otherwise the old entity just gets
        // the new URL.
        val existingNewContentRoot = moduleEntity.contentRoots.firstOrNull { r -> r.url == newUrl }
        if (existingNewContentRoot != null) {
            builder.modifyContentRootEntity(existingNewContentRoot) {
                for (sourceRoot in oldContentRootEntity.sourceRoots.toList()) {
                    builder.modifySourceRootEntity(sourceRoot) {
                        contentRoot = this@modifyContentRootEntity
                    }
                }
                // Each exclude is rebuilt from its URL and entity source before being appended to
                // the surviving root's list.
                val mapped = oldContentRootEntity.excludedUrls.map { e ->
                    ExcludeUrlEntity(
                        e.url,
                        e.entitySource
                    )
                }
                excludedUrls = excludedUrls + mapped
            }
            // Runs after the source roots were reassigned to the surviving entity.
            builder.removeEntity(oldContentRootEntity)
        } else {
            builder.modifyContentRootEntity(oldContentRootEntity) {
                url = newUrl
            }
        }
        // The caller applies this builder with applyChangesFrom inside a WorkspaceModel update.
        return builder
    }

    open val effectiveContentRoot: VirtualFile?
        get() {
            // Prefers the content root, then the linked path, and skips the base path fallback;
            // returns null when neither is set or the file is not found in the local file system.
            val root = this.contentRoot ?: projectPathOrNull?.toFile() ?: return null
            return LocalFileSystem.getInstance().findFileByIoFile(root)
        }

    fun getProjectSubDir(subdir: Path): Path {
        // An absolute path is returned as is; a relative one resolves against projectPath, e.g.
        // "build" with /p gives /p/build.
        if (subdir.isAbsolute) return subdir
        return projectPath.resolve(subdir).toAbsolutePath()
    }

    private val fallbackProjectPath: Path
        get() {
            val basePath: String? = myProject.basePath
            // Reached only when unlinked; a project without a base path makes every projectPath
            // read throw.
            if (basePath == null) throw NullFallbackProjectPathException("Project base path is null. default = " + myProject.isDefault())
            return Paths.get(basePath)
        }

    val projectPath: Path
        get() = (projectPathOrNull ?: this.fallbackProjectPath).toAbsolutePath()

    val module: Module?
        get() = OCRootsSynchronizer.getInstance(myProject).getModuleIfExists()

    val contentRoot: File?
        get() = myContentRoot

    /**
     * @return if workspace was initialized
     */
    protected open fun initializeAndStart(): Boolean {
        return markInitialized()
    }

    /**
     * @return if workspace was initialized
     */
    open fun load(projectOpening: Boolean): Boolean {
        // Short-circuits: initializeAndStart runs only for a non-default, non-light project that
        // is linked.
        return shouldLoadWorkspaceForProject() && this.isLinked && initializeAndStart()
    }

    /**
     * Synchronized with markUninitialized so the flag and the manager's bookkeeping change
     * together; the result is the manager's markInitializing answer.
     */
    @Synchronized
    private fun markInitialized(): Boolean {
        isInitialized = true
        return CidrWorkspaceManager.Companion.getInstance(myProject).markInitializing(this)
    }

    /**
     * @return if workspace was uninitialized
     */
    open fun unload(projectClosing: Boolean): Boolean {
        return markUninitialized()
    }

    @Synchronized
    private fun markUninitialized(): Boolean {
        // Unloading a workspace that is not initialized counts as success and skips the manager.
        if (!isInitialized) {
            return true
        }
        isInitialized = false
        return CidrWorkspaceManager.Companion.getInstance(myProject).markShutdown(this)
    }

    fun shouldLoadWorkspaceForProject(): Boolean {
        return !myProject.isDefault && !ProjectManagerImpl.isLight(myProject)
    }

    open fun collectExcludeRoots(contentRoot: File?): List<File> {
        return emptyList()
    }

    open fun beforeUpdateContentRoots(contentRoot: File?): File? {
        // When linked, the root passes through setContentRoot, which stores null for the project
        // dir itself, and the stored value is returned; passing /p for project /p returns null.
        if (contentRoot != null && this.isLinked) {
            setContentRoot(contentRoot)
            return this.contentRoot
        }
        return contentRoot
    }

    open fun afterUpdateContentRoots(rootsInfo: RootsInfo) {
        // check sourceFiles that are not under any content root
        val filesToReport = collectFilesOutsideContentRoots(rootsInfo)
        // With nothing outside, the ignore choice is dropped so later outside files notify again.
        if (filesToReport.isEmpty()) {
            myIgnoreFilesOutsideOfProjectRoot = false
        }
        myFilesOutsideRootsToReport = filesToReport
    }

    protected open fun collectFilesOutsideContentRoots(rootsInfo: RootsInfo): Set<File> {
        // Returns the source files not under any of the given content roots.
        return OCRootsSynchronizer.collectFilesNotUnder(rootsInfo.contentRoots, rootsInfo.sourceFiles)
    }

    protected open fun reportFilesOutsideContentRoot(message: String, toolWindowId: String?) {
        val notification = myFilesOutsideRootsNotification
        // Shows a warning only when files are pending, the user has not chosen to ignore them, and
        // no notification is open; this path must run on the EDT.
        if (myFilesOutsideRootsToReport.isNotEmpty() && !myIgnoreFilesOutsideOfProjectRoot && notification == null) {
            ThreadingAssertions.assertEventDispatchThread()
            LOG.info("The following files are located outside of the project: \n\t\t" + myFilesOutsideRootsToReport.joinToString("\n\t\t"))
            // Cleared so the same list is not reported again on the next call.
            myFilesOutsideRootsToReport = emptySet()

            val listener: HyperlinkListener = object : HyperlinkAdapter() {
                override fun hyperlinkActivated(e: HyperlinkEvent) {
                    // The link descriptions "change" and "ignore" are expected in the message
                    // markup; "ignore" sets a flag that baseState persists.
                    if ("change" == e.getDescription()) {
                        CidrChangeProjectContentRootAction.perform(myProject, this@CidrWorkspace)
                    } else if ("ignore" == e.getDescription()) {
                        myIgnoreFilesOutsideOfProjectRoot = true
                    }
                }
            }
            // Order of channels: the test notifier if set, then a balloon on the given tool
            // window, then a notification in the "Workspace" group.
            val balloonNotifier = ourBalloonNotifier
            if (balloonNotifier != null) {
                balloonNotifier.notify(MessageType.WARNING, message, listener)
            } else if (toolWindowId != null) {
                ToolWindowManager.getInstance(myProject)
                    .notifyByBalloon(toolWindowId, MessageType.WARNING, message, null, listener)
            } else {
                val outsideFilesNotification =
                    NotificationGroupManager.getInstance().getNotificationGroup("Workspace")
                        .createNotification(message, NotificationType.WARNING)
                        .setListener { expiringNotification, event ->
                            listener.hyperlinkUpdate(event)
                            // Any link click closes the notification and clears the field so a
                            // later report can show a new one.
                            expiringNotification.expire()
                            myFilesOutsideRootsNotification = null
                        }
                myFilesOutsideRootsNotification = outsideFilesNotification
                outsideFilesNotification.notify(myProject)
            }
        } else if (notification != null && !notification.isExpired) {
            // An open notification is withdrawn once nothing is left to report.
            if (myFilesOutsideRootsToReport.isEmpty()) {
                notification.expire()
                myFilesOutsideRootsNotification = null
            }
        }
    }

    /**
     * Snapshot for persistence; a null path or content root is left out of the XML by
     * createStateElement.
     */
    val baseState: State
        get() = State(
            projectPathOrNull?.toFile(),
            myContentRoot,
            myIgnoreFilesOutsideOfProjectRoot
        )

    open fun noStateLoaded() {
        myBaseStateInitialized = true
    }

    fun loadBaseState(state: State) {
        val projectDir = state.myProjectDir?.toPath()
        // The content root is set before linking, so preserveContentRootIfNecessary sees it and
        // keeps it.
        myContentRoot = state.myContentRoot
        myIgnoreFilesOutsideOfProjectRoot = state.myIgnoreFilesOutsideOfProjectRoot
        // Preserving applies only after the first state load; the first load takes the stored
        // values unchanged.
        linkWithProject(projectDir, myBaseStateInitialized)
        myBaseStateInitialized = true
    }

    open fun getClientKey(): String? {
        return null
    }

    /**
     * Mutable holder with a no-argument constructor for filling from XML.
     */
    class State() {
        var myProjectDir: File? = null
        var myContentRoot: File? = null
        var myIgnoreFilesOutsideOfProjectRoot: Boolean = false

        constructor(projectDir: File?, contentRoot: File?, ignoreFilesOutsideOfProjectRoot: Boolean) : this() {
            myProjectDir = projectDir
            myContentRoot = contentRoot
            myIgnoreFilesOutsideOfProjectRoot = ignoreFilesOutsideOfProjectRoot
        }

        fun createElement(): Element {
            return createStateElement(this)
        }

        fun loadElement(element: Element) {
            // Missing attributes give null files; a missing IGNORE_OUTSIDE_FILES parses as false.
            val projectDir = element.getAttributeValue("PROJECT_DIR")
            this.myProjectDir = if (projectDir != null) File(projectDir) else null
            val contentRoot = element.getChild("contentRoot")
            val contentRootDir = contentRoot?.getAttributeValue("DIR")
            this.myContentRoot = if (contentRootDir != null) File(contentRootDir) else null
            this.myIgnoreFilesOutsideOfProjectRoot = java.lang.Boolean.parseBoolean(element.getAttributeValue("IGNORE_OUTSIDE_FILES"))
        }

        companion object {
            @JvmStatic
            fun loadStateElement(element: Element): State {
                val state = State()
                state.loadElement(element)
                return state
            }

            @TestOnly
            fun createStateElement(projectDir: Path?, contentRoot: File?, ignoreFilesOutsideOfProjectRoot: Boolean): Element {
                return createStateElement(
                    State(
                        projectDir?.toFile(),
                        contentRoot, ignoreFilesOutsideOfProjectRoot
                    )
                )
            }

            fun createStateElement(state: State): Element {
                val element = Element("state")
                // Writes only values that are set, with system-independent separators, and the
                // ignore flag only when true, which loadElement reads back the same way.
                if (state.myIgnoreFilesOutsideOfProjectRoot) {
                    element.setAttribute("IGNORE_OUTSIDE_FILES", "true")
                }
                if (state.myProjectDir != null) {
                    element.setAttribute("PROJECT_DIR", FileUtil.toSystemIndependentName(state.myProjectDir!!.path))
                }
                if (state.myContentRoot != null) {
                    val contentRoot = Element("contentRoot")
                    contentRoot.setAttribute("DIR", FileUtil.toSystemIndependentName(state.myContentRoot!!.path))
                    element.addContent(contentRoot)
                }
                return element
            }
        }
    }

    class NullFallbackProjectPathException(message: String?) : RuntimeException(message)

    interface BalloonNotifier {
        fun notify(type: MessageType, message: String, listener: HyperlinkListener)
    }

    companion object {
        private val LOG = Logger.getInstance(CidrWorkspace::class.java)

        @JvmStatic
        fun getInitializedWorkspaces(project: Project): List<CidrWorkspace> {
            return CidrWorkspaceManager.Companion.getInstance(project).getInitializedWorkspaces()
        }

        @JvmStatic
        @JvmOverloads
        fun createRootsInfo(
            resolveConfigurations: List<OCResolveConfiguration>,
            roots: List<File>,
            additionalSourceFiles: List<File> = emptyList(),
            generatedSourceFiles: List<File> = emptyList()
        ): RootsInfo {
            // Combines explicit roots with each configuration's source files, header search roots
            // and the parent directory of each module search path, then adds the extra and
            // generated source files.
            val rootsInfo = RootsInfo()
            rootsInfo.contentRoots.addAll(roots)
            for (configuration in resolveConfigurations) {
                for (sourceUrl in configuration.getSourceUrls()) {
                    rootsInfo.sourceFiles.add(File(VfsUtilCore.urlToPath(sourceUrl)))
                }
                configuration.getAllCompilerSettings().forEach { settings: OCCompilerSettings ->
                    rootsInfo.headersSearchRoots.addAll(settings.headersSearchRoots.allRoots)
                    rootsInfo.moduleSearchRoots
                        .addAll(settings.moduleSearchPaths.map { p: ModuleSearchPath -> p.modulePath.getParent().toFile() })
                }
            }
            rootsInfo.sourceFiles.addAll(additionalSourceFiles)
            rootsInfo.generatedSourceFiles.addAll(generatedSourceFiles)
            return rootsInfo
        }

        @JvmStatic
        @TestOnly
        fun setBalloonNotifierInTests(notifier: BalloonNotifier?) {
            ourBalloonNotifier = notifier
        }

        /**
         * When set, replaces both the tool window balloon and the notification; only
         * setBalloonNotifierInTests assigns it.
         */
        protected var ourBalloonNotifier: BalloonNotifier? = null
    }
}
