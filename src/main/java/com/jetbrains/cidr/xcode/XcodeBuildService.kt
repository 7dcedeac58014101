/*
 * Ties one project's Xcode workspace to IDE builds: a project component reacts to workspace events
 * and to project.pbxproj changes by opening, reopening or closing the workspace through
 * XcodeBuildFramework. It also creates a BuildProcessHandler that launches a build of that
 * workspace when start is notified. Reopen requests are ignored while a flag set after a Swift
 * package update stays true. A build ends only when buildStopped is called, which records the
 * outcome and reports exit code 1 on failure and 0 otherwise.
 */
package com.jetbrains.cidr.xcode

import com.intellij.execution.process.ProcessHandler
import com.intellij.ide.ApplicationInitializedListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ProjectComponent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.jetbrains.cidr.execution.OutputCachingProcessHandler
import com.jetbrains.cidr.execution.ProcessOutputReaders
import com.jetbrains.cidr.execution.build.CidrBuildId
import com.jetbrains.cidr.execution.build.MessageViewAdapter
import com.jetbrains.cidr.execution.build.XcodeBuildData
import com.jetbrains.cidr.execution.build.log.XcodeBuildLogEventsListener
import com.jetbrains.cidr.execution.build.log.XcodeBuildLogEventsListenerImpl
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import com.jetbrains.cidr.xcode.model.XcodeProjectListener
import com.jetbrains.cidr.xcode.model.XcodeProjectTrackers
import org.jetbrains.annotations.TestOnly
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicBoolean

class XcodeBuildService(private val project: Project): ProjectComponent {
  /**
   * Holds the most recently created handler so buildStopped can reach it; volatile so a new
   * handler is seen by whichever thread calls buildStopped.
   */
  @Volatile var processHandler: BuildProcessHandler? = null
    private set

  /**
   * While true, reopenWorkspaceIfNotDeferred does nothing, so workspaceOpened events and pbxproj
   * edits during a Swift package update do not reopen the workspace.
   */
  val workspaceReopenRequestsDeferredAfterSwiftPackageUpdate = AtomicBoolean(false)

  init {
    XcodeProjectTrackers.subscribe(project.messageBus.connect(), object : XcodeProjectListener {
      override fun workspaceOpened() {
        reopenWorkspaceIfNotDeferred()
      }

      // Closes the current workspace before opening the one for the new container; unlike the
      // other reopen paths, this ignores the deferral flag.
      override fun switchedOpenContainer() {
        projectClosed()
        XcodeBuildFramework.getInstance().openWorkspace(project)
      }
    })
  }

  companion object {
    private val LOG = Logger.getInstance(XcodeBuildService::class.java)

    @TestOnly
    @Volatile var buildLogEventsListenerInTest: XcodeBuildLogEventsListener? = null

    /**
     * The non-null assertion throws if the component is not registered for the project.
     */
    fun getInstance(project: Project): XcodeBuildService = project.getComponent(XcodeBuildService::class.java)!!

    @JvmStatic fun deferWorkspaceReopenAfterSwiftPackageUpdate(project: Project) {
      getInstance(project).workspaceReopenRequestsDeferredAfterSwiftPackageUpdate.set(true)
    }

    /**
     * Always clears the deferral; requests that arrived while it was set are dropped, and a reopen
     * happens only when the caller asks for one.
     */
    @JvmStatic fun clearDeferredWorkspaceUpdate(project: Project, shouldPerformWorkspaceUpdate: Boolean) {
      getInstance(project).workspaceReopenRequestsDeferredAfterSwiftPackageUpdate.set(false)
      if (shouldPerformWorkspaceUpdate) {
        XcodeBuildFramework.getInstance().openOrReopenWorkspace(project)
      }
    }
  }

  class ProjectFileListener: ApplicationInitializedListener {
    override fun componentsInitialized() {
      ApplicationManager.getApplication().messageBus.connect().subscribe(
        VirtualFileManager.VFS_CHANGES,
        object: BulkFileListener {
          // Reopens the workspace of every open project whose project.pbxproj is changed or created
          override fun after(events: MutableList<out VFileEvent>) {
            // Gathers the pbxproj files touched in this batch into a set, so each project's files
            // are checked by lookup.
            val changedProjects = events.asSequence()
              .filter { event -> event is VFileContentChangeEvent || event is VFileCreateEvent }
              .mapNotNull { it.file }
              .filter { it.name == "project.pbxproj" }
              .toHashSet()
            // Only projects with initialized metadata are checked, and a matching project is
            // reopened once per batch even if several of its pbxproj files changed.
            ProjectManager.getInstance().openProjects.asSequence()
              .map { XcodeMetaData.getInstance(it) }
              .filter { it.isInitialized }
              .filter { m -> m.allProjects.any { changedProjects.contains(it.pbxProjFile) } }
              .forEach { XcodeBuildService.getInstance(it.project).reopenWorkspaceIfNotDeferred() }
          }
        }
      )
    }
  }

  fun reopenWorkspaceIfNotDeferred() {
    if (!workspaceReopenRequestsDeferredAfterSwiftPackageUpdate.get()) {
      XcodeBuildFramework.getInstance().openOrReopenWorkspace(project)
    }
  }

  override fun projectClosed() {
    XcodeBuildFramework.getInstance().closeWorkspace(project)
  }

  /**
   * Returns null when the workspace has no id or the framework cannot build through the build
   * service; otherwise the new handler replaces processHandler.
   */
  fun createBuildProcessHandler(buildData: XcodeBuildData): ProcessHandler? {
    val buildFramework = XcodeBuildFramework.getInstance()
    buildFramework.getWorkspaceId(project)?.let {
      if (buildFramework.canBuildWithBuildService()) {
        val processHandler = BuildProcessHandler(buildData, it)
        this.processHandler = processHandler
        return processHandler
      }
    }
    return null
  }

  /**
   * Does nothing if no handler has been created.
   */
  fun buildStopped(failed: Boolean) {
    processHandler?.buildStopped(failed)
  }

  fun reopenWorkspace() {
    XcodeBuildFramework.getInstance().openOrReopenWorkspace(project)
  }

  class BuildProcessHandler(private val buildData: XcodeBuildData,
                            private val workspaceId: Int): OutputCachingProcessHandler() {
    /**
     * Null while the build runs; buildStopped sets it, and destroyProcessImpl then skips stopBuild
     * because the build has already ended.
     */
    @Volatile private var resultedInFailure: Boolean? = null
    @Volatile var buildLogEventsListener: XcodeBuildLogEventsListener? = null

    private val readers = object : ProcessOutputReaders(XcodeBuildService::class.java.simpleName,
        Charset.defaultCharset(), true) {
      // Forwards text read from the output files to this handler's listeners.
      override fun onTextAvailable(text: String, type: Key<*>) {
        this@BuildProcessHandler.sendText(text, type)
      }
    }

    /**
     * Throws if the readers have no file path.
     */
    val outFileAbsolutePath: String get() = readers.outFileAbsolutePath!!
    val errFileAbsolutePath: String get() = readers.errFileAbsolutePath!!

    fun buildStopped(failed: Boolean) {
      resultedInFailure = failed
      notifyProcessTerminated()
    }

    override fun startNotify() {
      // Listeners are told of the start before the build is launched, so they are attached when
      // output begins to arrive.
      super.startNotify()
      val buildFramework = XcodeBuildFramework.getInstance()
      buildFramework.buildWorkspace(workspaceId, buildData, outFileAbsolutePath, errFileAbsolutePath)
    }

    override fun destroyProcessImpl() {
      if (resultedInFailure == null) {
        val buildFramework = XcodeBuildFramework.getInstance()
        buildFramework.stopBuild(workspaceId)
      }
    }

    /**
     * Closes the readers, then reports termination later on the application thread. For example,
     * buildStopped(true) gives code 1, and a call made before buildStopped sees null and gives 0.
     */
    fun notifyProcessTerminated() {
      readers.close()
      ApplicationManager.getApplication().invokeLater {
        val code = if (resultedInFailure ?: false) 1 else 0
        notifyProcessTerminated(code)
      }
    }

    /**
     * Detaching acts like destroying, so a running build is stopped either way.
     */
    override fun detachProcessImpl() {
      destroyProcessImpl()
    }

    override fun detachIsDefault() = false

    override fun getProcessInput() = null

    fun setupBuildLogEventsListener(
      project: Project,
      id: CidrBuildId,
      messageViewAdapter: MessageViewAdapter,
      indicator: ProgressIndicator) {
      val app = ApplicationManager.getApplication()
      // In unit-test mode a listener set in buildLogEventsListenerInTest replaces the real one;
      // otherwise a new XcodeBuildLogEventsListenerImpl is used.
      buildLogEventsListener =
        if (!app.isUnitTestMode) XcodeBuildLogEventsListenerImpl(project, id, messageViewAdapter, indicator)
        else buildLogEventsListenerInTest ?: XcodeBuildLogEventsListenerImpl(project, id, messageViewAdapter, indicator)
    }
  }
}
