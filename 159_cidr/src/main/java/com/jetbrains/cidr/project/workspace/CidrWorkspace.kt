/*
 * Models a project that an external build system describes and tracks four things for it: the
 * linked project directory, an optional separate content root, whether the workspace is
 * initialized, and source files that fall outside the content roots. Linking and content-root
 * changes go through setContentRoot, which stores a root only when it differs from the project
 * directory. Loading requires a linked, non-default, non-light project, and the initialized flag
 * is registered with CidrWorkspaceManager. After the roots synchronizer runs,
 * afterUpdateContentRoots records the outside files, and reportFilesOutsideContentRoot later warns
 * about them once. The base state round-trips through the nested State class and a JDOM "state"
 * element.
 */
package com.jetbrains.cidr.project.workspace

import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.HyperlinkAdapter
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.moduleRoots.ModuleSearchPath
import com.jetbrains.cidr.project.CidrChangeProjectContentRootAction
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer.RootsInfo
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener
import org.jdom.Element
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly

/**
 * Abstraction for a workspace/project model of external build system
 */
abstract class CidrWorkspace protected constructor(val project: Project) {
    @JvmField
    protected val myProject: Project = project

    /**
     * Disposable exposed to subclasses for bus connections; nothing in this class registers or
     * disposes it.
     */
    protected val myBusConnectionDisposable: Disposable = Disposer.newDisposable()

    /**
     * Null means unlinked. projectPath then falls back to the project's base path, so projectPath
     * is defined even while unlinked.
     */
    @Volatile
    protected var projectPathOrNull: Path? = null
        private set

    @JvmField
    @Volatile
    protected var myContentRoot: File? = null

    /**
     * Becomes true after the first loadBaseState or noStateLoaded. Later loads then keep the old
     * directory as the content root when relinking.
     */
    @Volatile
    private var myBaseStateInitialized = false

    @Volatile
    var isInitialized = false
        private set

    @Volatile
    private lateinit var myFilesOutsideRootsToReport: Set<File>

    /**
     * Set when the user clicks "ignore" in the warning. Cleared whenever the stored content root
     * changes or no outside files remain, so a new layout is reported again.
     */
    @Volatile
    private var myIgnoreFilesOutsideOfProjectRoot = false

    @Volatile
    private var myFilesOutsideRootsNotification: Notification? = null

    protected open fun initializeAndStart(): Boolean {
        return markInitialized()
    }

    /**
     * Short-circuits: initializeAndStart, and so registration with the manager, runs only for a
     * real (non-default, non-light) project that is already linked.
     */
    open fun load(projectOpening: Boolean): Boolean {
        return shouldLoadWorkspaceForProject() && isLinked && initializeAndStart()
    }

    open fun unload(projectClosing: Boolean): Boolean {
        return markUninitialized()
    }

    protected fun shouldLoadWorkspaceForProject(): Boolean {
        return !myProject.isDefault && !ProjectManagerImpl.isLight(myProject)
    }

    val isLinked: Boolean
        get() = projectPathOrNull != null

    /**
     * True even when unlinked if a separate content root survived, for example one restored by
     * loadBaseState.
     */
    fun wasLinkedBefore(): Boolean {
        return isLinked || myContentRoot != null
    }

    protected fun linkWithProject(projectDir: Path?) {
        if (LOG.isTraceEnabled) {
            LOG.trace("Linking with project $projectDir")
        }
        projectPathOrNull = projectDir
    }

    protected fun unlink() {
        if (LOG.isTraceEnabled) {
            LOG.trace("Unlinking from project $projectPathOrNull")
        }
        projectPathOrNull = null
    }

    protected fun linkWithProject(projectDir: Path?, preserveContentRoot: Boolean) {
        if (preserveContentRoot) {
            preserveContentRootIfNecessary(projectDir)
        }
        linkWithProject(projectDir)
    }

    /**
     * Keeps the directory currently in effect as the content root before a relink, so the visible
     * root does not move with the project directory. Example: linked to /a with no stored root,
     * relinked to /b, gives content root /a. When unlinked, projectPath reads the base path, which
     * can throw NullFallbackProjectPathException.
     */
    private fun preserveContentRootIfNecessary(newProjectDir: Path?) {
        val projectDir = projectPathOrNull
        if (projectDir == null && newProjectDir == null || projectDir != null && myContentRoot != null) {
            // no need in updating content root when:
            //  - neither old project dir, nor the new one exist
            // or
            //  - old project dir exists and content root is already set
            return
        }
        setContentRoot(newProjectDir, projectPath.toFile())
    }

    protected fun setContentRoot(projectDir: Path?, newContentRoot: File?) {
        val oldContentRoot = myContentRoot
        // Example: projectDir /p with newContentRoot /p stores null, and /p/src stores /p/src. A
        // null projectDir always stores the given root.
        myContentRoot = if (newContentRoot == null ||
          projectDir != null && FileUtil.pathsEqual(projectDir.toString(), newContentRoot.path)) {
            // no need in saving content root when it equals to the project dir
            null
        }
        else newContentRoot
        // Compares stored values, so a change from null to an explicit root equal to the old
        // project dir still counts as a change.
        if (!FileUtil.filesEqual(myContentRoot, oldContentRoot)) {
            myIgnoreFilesOutsideOfProjectRoot = false
        }
    }

    abstract fun collectRootsInfo(contentRoot: File?): RootsInfo

    /**
     * Example: "build" with project path /p gives /p/build. An absolute argument is returned
     * unchanged.
     */
    fun getProjectSubDir(subdir: Path): Path {
        if (subdir.isAbsolute) {
            return subdir
        }
        val path = projectPath.resolve(subdir).toAbsolutePath()
        return path
    }

    /**
     * Used only while unlinked. Throws instead of returning null, so callers of projectPath never
     * see null.
     */
    private val fallbackProjectPath: Path
        get() {
            val basePath = myProject.basePath
            if (basePath == null) {
                throw NullFallbackProjectPathException("Project base path is null. default = " + myProject.isDefault)
            }
            return Paths.get(basePath)
        }

    val projectPath: Path
        get() {
            val projectDir = projectPathOrNull
            return (projectDir ?: fallbackProjectPath).toAbsolutePath()
        }

    /**
     * Synchronized together with markUninitialized so the flag and the manager's bookkeeping
     * change as one step. The flag is set before the manager is told.
     */
    @Synchronized
    private fun markInitialized(): Boolean {
        isInitialized = true
        return CidrWorkspaceManager.getInstance(myProject).markInitializing(this)
    }

    @Synchronized
    private fun markUninitialized(): Boolean {
        // Unloading a workspace that was never initialized succeeds without notifying the manager.
        if (!isInitialized) return true
        isInitialized = false
        return CidrWorkspaceManager.getInstance(myProject).markShutdown(this)
    }

    open fun collectExcludeRoots(contentRoot: File?): List<File> {
        return emptyList()
    }

    /**
     * Stores the requested root only when linked and returns what was stored. That is null when
     * the root equals the project dir. When unlinked, the input is returned unchanged.
     */
    open fun beforeUpdateContentRoots(contentRoot: File?): File? {
        if (contentRoot != null && isLinked) {
            setContentRoot(contentRoot)
            return myContentRoot
        }
        return contentRoot
    }

    /**
     * Clears the ignore flag once nothing lies outside, so a later regression is reported even if
     * the user ignored an earlier warning.
     */
    open fun afterUpdateContentRoots(rootsInfo: RootsInfo) {
        val outsideFiles = collectFilesOutsideContentRoots(rootsInfo)
        if (outsideFiles.isEmpty()) {
            myIgnoreFilesOutsideOfProjectRoot = false
        }
        myFilesOutsideRootsToReport = outsideFiles
    }

    open fun shouldEnableRootConfiguration(): Boolean {
        return this.isLinked
    }

    @RequiresWriteLock
    @Deprecated("Use suspend variant instead")
    @ApiStatus.ScheduledForRemoval
    fun updateContentRootsBlocking() {
        // Passes the stored content root, possibly null, as this workspace's entry. The
        // synchronizer then drives beforeUpdateContentRoots and afterUpdateContentRoots.
        OCRootsSynchronizer.getInstance(myProject).updateRootsBlocking(mapOf(this to myContentRoot))
    }

    suspend fun updateContentRoots() {
        OCRootsSynchronizer.getInstance(myProject).updateRoots(mapOf(this to myContentRoot))
    }

    protected open fun collectFilesOutsideContentRoots(rootsInfo: RootsInfo): Set<File> {
        return OCRootsSynchronizer.collectFilesNotUnder(rootsInfo.contentRoots, rootsInfo.sourceFiles)
    }

    protected open fun reportFilesOutsideContentRoot(message: String, toolWindowId: String?) {
        val existingNotification = myFilesOutsideRootsNotification
        // Warns only when files are pending, the user has not chosen to ignore them, and no
        // earlier notification from this method is still tracked.
        if (myFilesOutsideRootsToReport.isNotEmpty() && !myIgnoreFilesOutsideOfProjectRoot && existingNotification == null) {
            ThreadingAssertions.assertEventDispatchThread()
            LOG.info(
                "The following files are located outside of the project: \n\t\t" + myFilesOutsideRootsToReport.joinToString(
                    "\n\t\t"))
            // Clears the pending set before showing the warning, so the same files are reported
            // only once until the next roots update refills it.
            myFilesOutsideRootsToReport = emptySet()


            // The link descriptions "change" and "ignore" must match the hrefs in the
            // caller-supplied message.
            val listener = object : HyperlinkAdapter() {
                override fun hyperlinkActivated(e: HyperlinkEvent) {
                    if ("change" == e.description) {
                        CidrChangeProjectContentRootAction.perform(myProject, this@CidrWorkspace)
                    }
                    else if ("ignore" == e.description) {
                        myIgnoreFilesOutsideOfProjectRoot = true
                    }
                }
            }

            // Precedence: a test notifier, then a tool-window balloon, then a "Workspace" group
            // notification. Only the last is tracked in myFilesOutsideRootsNotification.
            val notifier = ourBalloonNotifier
            if (notifier != null) {
                notifier.notify(MessageType.WARNING, message, listener)
            }
            else if (toolWindowId != null) {
                ToolWindowManager.getInstance(myProject).notifyByBalloon(toolWindowId, MessageType.WARNING, message, null, listener)
            }
            else {
                val notificationGroup = NotificationGroupManager.getInstance().getNotificationGroup("Workspace")
                val notification = notificationGroup.createNotification(message, NotificationType.WARNING)
                  .setListener { notification: Notification, event: HyperlinkEvent ->
                      listener.hyperlinkUpdate(event)
                      notification.expire()
                      myFilesOutsideRootsNotification = null
                  }

                myFilesOutsideRootsNotification = notification
                notification.notify(myProject)
            }
        }
        else if (existingNotification != null && !existingNotification.isExpired) {
            // A live notification is withdrawn only when no outside files are pending any more.
            if (myFilesOutsideRootsToReport.isEmpty()) {
                existingNotification.expire()
                myFilesOutsideRootsNotification = null
            }
        }
    }

    @Deprecated("Use suspend variant instead")
    @ApiStatus.ScheduledForRemoval
    @RequiresWriteLock
    fun changeContentRootBlocking(contentRoot: VirtualFile) {
        // Clearing the flag first means files outside the newly chosen root are reported even if
        // the old warning was ignored.
        myIgnoreFilesOutsideOfProjectRoot = false
        val contentRootFile = VfsUtilCore.virtualToIoFile(contentRoot)
        OCRootsSynchronizer.getInstance(myProject).updateRootsBlocking(mapOf(this to contentRootFile))
    }

    @RequiresWriteLock
    suspend fun changeContentRoot(contentRoot: VirtualFile) {
        myIgnoreFilesOutsideOfProjectRoot = false
        val contentRootFile = VfsUtilCore.virtualToIoFile(contentRoot)
        OCRootsSynchronizer.getInstance(myProject).updateRoots(mapOf(this to contentRootFile))
    }

    open val effectiveContentRoot: VirtualFile?
        get() {
            // A content root equal to the project dir is stored as null, so the linked project dir
            // stands in for it. Null when unlinked, or when the file system has no entry for it.
            val root = contentRoot ?: projectPathOrNull?.toFile()
            return if (root == null) null else LocalFileSystem.getInstance().findFileByIoFile(root)
        }

    val module: Module?
        get() = OCRootsSynchronizer.getInstance(myProject).moduleIfExists

    val contentRoot: File?
        get() = myContentRoot

    protected fun setContentRoot(newContentRoot: File?) {
        setContentRoot(projectPathOrNull, newContentRoot)
    }

    /**
     * Snapshot of the persisted fields. The project dir is converted to a File and the
     * initialization flags are left out.
     */
    val baseState: State
        get() {
            val projectPathOrNull = projectPathOrNull
            return State(projectPathOrNull?.toFile(), myContentRoot, myIgnoreFilesOutsideOfProjectRoot)
        }

    open val clientKey: String?
        get() = null

    open fun noStateLoaded() {
        myBaseStateInitialized = true
    }

    /**
     * The content root is assigned before relinking, so preserveContentRootIfNecessary sees the
     * restored root. On the first load nothing is preserved, and the saved root is used as it is.
     */
    fun loadBaseState(state: State) {
        val projectDir = state.myProjectDir?.toPath()
        myContentRoot = state.myContentRoot
        myIgnoreFilesOutsideOfProjectRoot = state.myIgnoreFilesOutsideOfProjectRoot
        linkWithProject(projectDir, myBaseStateInitialized)
        myBaseStateInitialized = true
    }

    class State(
            var myProjectDir: File? = null,
            var myContentRoot: File? = null,
            var myIgnoreFilesOutsideOfProjectRoot: Boolean = false) {
        fun createElement(): Element {
            return createStateElement(this)
        }

        /**
         * Missing attributes give null paths. parseBoolean treats a missing ignore attribute as
         * false.
         */
        fun loadElement(element: Element) {
            val projectDirString = element.getAttributeValue(ATTR_PROJECT_DIR)
            myProjectDir = if (projectDirString == null) null else File(projectDirString)
            val contentRootElement = element.getChild(ELEMENT_CONTENT_ROOT)
            val contentRootDirString = contentRootElement?.getAttributeValue(ATTR_DIR)
            myContentRoot = if (contentRootDirString == null) null else File(contentRootDirString)
            myIgnoreFilesOutsideOfProjectRoot = java.lang.Boolean.parseBoolean(element.getAttributeValue(ATTR_IGNORE_OUTSIDE_FILES))
        }

        companion object {
            @TestOnly
            fun createStateElement(projectDir: Path?, contentRoot: File?, ignoreFilesOutsideOfProjectRoot: Boolean): Element {
                return createStateElement(State(projectDir?.toFile(), contentRoot, ignoreFilesOutsideOfProjectRoot))
            }

            fun createStateElement(state: State): Element {
                // The ignore attribute is written only when true, and paths are written in
                // system-independent form. A default State therefore produces a bare "state"
                // element.
                val element = Element("state")
                if (state.myIgnoreFilesOutsideOfProjectRoot) {
                    element.setAttribute(ATTR_IGNORE_OUTSIDE_FILES, "true")
                }
                if (state.myProjectDir != null) {
                    element.setAttribute(ATTR_PROJECT_DIR, FileUtil.toSystemIndependentName(state.myProjectDir!!.path))
                }
                if (state.myContentRoot != null) {
                    val contentRootElement = Element(ELEMENT_CONTENT_ROOT)
                    contentRootElement.setAttribute(ATTR_DIR, FileUtil.toSystemIndependentName(state.myContentRoot!!.path))
                    element.addContent(contentRootElement)
                }
                return element
            }

            @JvmStatic
            fun loadStateElement(element: Element): State {
                val state = State()
                state.loadElement(element)
                return state
            }

            private const val ELEMENT_CONTENT_ROOT = "contentRoot"
            private const val ATTR_DIR = "DIR"
            private const val ATTR_PROJECT_DIR = "PROJECT_DIR"
            private const val ATTR_IGNORE_OUTSIDE_FILES = "IGNORE_OUTSIDE_FILES"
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
            return CidrWorkspaceManager.getInstance(project).initializedWorkspaces
        }

        /**
         * Builds roots from resolve configurations. Source URLs become local files, and header
         * search roots are added as given. Each module search path adds its parent directory, so a
         * module at /sdk/m/Foo adds /sdk/m. Extra source and generated files are appended without
         * deduplication.
         */
        @JvmOverloads
        @JvmStatic
        fun createRootsInfo(resolveConfigurations: List<OCResolveConfiguration>,
                            roots: List<File>,
                            additionalSourceFiles: List<File> = emptyList(),
                            generatedSourceFiles: List<File> = emptyList()): RootsInfo {
            val info = RootsInfo()
            info.contentRoots.addAll(roots)

            for (configuration in resolveConfigurations) {
                for (sourceUrl in configuration.sourceUrls) {
                    val sourceFile = File(VfsUtilCore.urlToPath(sourceUrl))
                    info.sourceFiles.add(sourceFile)
                }
                configuration.allCompilerSettings.forEach { settings: OCCompilerSettings ->
                    info.headersSearchRoots.addAll(settings.headersSearchRoots.allRoots)
                    info.moduleSearchRoots.addAll(settings.moduleSearchPaths.map { path: ModuleSearchPath -> path.modulePath.parent.toFile() })
                }
            }
            info.sourceFiles.addAll(additionalSourceFiles)
            info.generatedSourceFiles.addAll(generatedSourceFiles)
            return info
        }

        @JvmStatic
        @TestOnly
        fun setBalloonNotifierInTests(notifier: BalloonNotifier?) {
            ourBalloonNotifier = notifier
        }

        /**
         * When set, it takes priority over tool-window and notification-group reporting.
         */
        protected var ourBalloonNotifier: BalloonNotifier? = null
    }
}
