package com.jetbrains.cidr.execution.build

import com.intellij.execution.process.ProcessEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.io.FileUtil
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.ui.content.MessageView
import com.intellij.util.ui.MessageCategory
import com.jetbrains.cidr.CidrExecutionBundle
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.ExecutionResult
import com.jetbrains.cidr.system.HostMachine
import java.io.File

/**
 * The build engine: runs the process a build task sets on its [BuildContext], counts the compiler
 * diagnostics in its output, and reports a [CidrBuildResult] to the context's result and to the
 * [CidrBuildListener.TOPIC] listeners.
 */
object CidrBuild {
  @JvmField
  val LOG: Logger = Logger.getInstance(CidrBuild::class.java)

  // A compiler diagnostic line: "path:line[:column]: error|warning: text".
  private val DIAGNOSTIC = Regex("""^(.+?):(\d+):(?:(\d+):)?\s*(fatal error|error|warning):\s*(.*)$""")

  /** One run of a build task: what is built, its process, its progress and its result. */
  class BuildContext(
    @JvmField val project: Project,
    @JvmField val buildConfiguration: CidrBuildConfiguration,
    @JvmField val taskType: CidrBuildTaskType?,
    @JvmField val taskName: String,
    @JvmField val progressTitle: String
  ) {
    @JvmField
    val id: CidrBuildId = CidrBuildId.create()

    @JvmField
    val indicator: ProgressIndicator = EmptyProgressIndicator()

    /** Set by the build task before [startProcess]; the console attaches to it. */
    lateinit var processHandler: ProcessHandler

    val result: ExecutionResult<CidrBuildResult> = ExecutionResult()

    @Volatile
    private var canceled = false
    internal val started = System.currentTimeMillis()
    internal val messages = ArrayList<BuildMessage>()

    /** Errors and warnings that a build system's own message view counted; the result reports them when its output held fewer. */
    @JvmField
    @Volatile
    var errors = 0

    @JvmField
    @Volatile
    var warnings = 0

    val isCanceled: Boolean get() = canceled

    /** Set once the process ends: from then on the build is finishing, and closing its tab stops nothing. */
    @Volatile
    internal var processEnded = false

    fun isRunning(): Boolean = !result.isDone && !processEnded

    /** The build could not run: its result completes with the failure. */
    fun error(e: Throwable) {
      LOG.warn("$taskName: ${e.message}", e)
      indicator.stop()
      result.setException(e)
    }

    /** Cancels the build and ends its process; the result then reports a canceled build. */
    fun stop() {
      canceled = true
      indicator.cancel()
      if (::processHandler.isInitialized && !processHandler.isProcessTerminated) processHandler.destroyProcess()
    }

    internal fun event() = CidrBuildEvent(buildConfiguration, taskType ?: CidrBuildTaskType.BUILD, id)
  }

  /** Removes nothing itself: when its build log tab is closed, a running build is stopped. */
  class BuildContentRemoveListener(
    private val project: Project,
    private val contentManager: ContentManager,
    private val content: Content,
    private val context: BuildContext
  ) : ContentManagerListener {
    override fun contentRemoved(event: ContentManagerEvent) {
      if (event.content !== content) return
      if (context.isRunning()) {
        LOG.info("Build log of ${project.name} closed: stopping ${context.taskName}")
        context.stop()
      }
      contentManager.removeContentManagerListener(this)
    }
  }

  /**
   * Saves the documents and runs [runnable] once the message view is ready. The runnable sets the
   * context's process handler and calls [startProcess], or reports a failure through
   * [BuildContext.error]. The returned result completes when the build ends.
   */
  @JvmStatic
  fun execute(project: Project, context: BuildContext, runnable: Runnable): ExecutionResult<CidrBuildResult> {
    FileDocumentManager.getInstance().saveAllDocuments()
    context.indicator.start()
    context.indicator.text = context.progressTitle
    MessageView.getInstance(project).runWhenInitialized {
      try {
        runnable.run()
      }
      catch (e: Throwable) {
        context.error(e)
      }
    }
    return context.result
  }

  /** As [execute], after the files of a remote host are in sync. */
  @JvmStatic
  fun execute(project: Project, context: BuildContext, hostMachine: HostMachine, runnable: Runnable): ExecutionResult<CidrBuildResult> {
    hostMachine.waitForFilesSync()
    return execute(project, context, runnable)
  }

  /**
   * Starts the context's process and tells the listeners the build started. When the process ends,
   * [filesToRefresh] are refreshed and the result goes to the listeners and to the context.
   */
  @JvmStatic
  fun startProcess(project: Project, context: BuildContext, filesToRefresh: Collection<File>) {
    val handler = context.processHandler
    handler.addProcessListener(object : ProcessListener {
      private val line = StringBuilder()

      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        synchronized(line) {
          for (c in event.text) {
            if (c == '\n') {
              addDiagnostic(context, line.toString())
              line.setLength(0)
            }
            else if (c != '\r') line.append(c)
          }
        }
      }

      override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {
        context.processEnded = true
      }

      override fun processTerminated(event: ProcessEvent) {
        synchronized(line) { addDiagnostic(context, line.toString()) }
        if (filesToRefresh.isNotEmpty()) LocalFileSystem.getInstance().refreshIoFiles(filesToRefresh)
        finish(project, context, event.exitCode)
      }
    })
    project.messageBus.syncPublisher(CidrBuildListener.TOPIC).beforeStarted(context.event())
    handler.startNotify()
  }

  private fun addDiagnostic(context: BuildContext, text: String) {
    val match = DIAGNOSTIC.find(text.trim()) ?: return
    val (path, line, column, kind, message) = match.destructured
    val category = if (kind == "warning") MessageCategory.WARNING else MessageCategory.ERROR
    val position = MessageConsumer.Position(line.toInt(), column.toIntOrNull() ?: 0)
    synchronized(context.messages) {
      context.messages.add(BuildMessage(category, path, null, message, null, null, position, null, null, null, null, false))
    }
  }

  private fun finish(project: Project, context: BuildContext, exitCode: Int) {
    val messages = synchronized(context.messages) { context.messages.toList() }
    val parsedErrors = messages.count { it.category == MessageCategory.ERROR }
    val errors = maxOf(parsedErrors, context.errors)
    val warnings = maxOf(messages.size - parsedErrors, context.warnings)
    val succeeded = exitCode == 0 && !context.isCanceled
    val firstError = messages.firstOrNull { it.category == MessageCategory.ERROR }
    val message = when {
      context.isCanceled -> CidrExecutionBundle.message("build.canceled", context.taskName)
      succeeded -> CidrExecutionBundle.message("build.finished", context.taskName, errors, warnings)
      firstError != null -> CidrExecutionBundle.message("build.failed", context.taskName,
                                                        "${firstError.path}:${firstError.line}: ${firstError.message}")
      else -> CidrExecutionBundle.message("build.failed", context.taskName, CidrExecutionBundle.message("build.exitCode", exitCode))
    }
    val result = CidrBuildResult(succeeded, context.isCanceled, context.started, System.currentTimeMillis() - context.started,
                                 errors, warnings, message)
    context.indicator.stop()
    try {
      if (!project.isDisposed) project.messageBus.syncPublisher(CidrBuildListener.TOPIC).afterFinished(context.event(), result)
    }
    finally {
      // Set even when a listener fails, so that no one waits for the result forever.
      context.result.set(result)
    }
  }

  /** Shows [message] as a balloon of the Messages tool window and hands it back. */
  @JvmStatic
  fun showBuildNotification(project: Project, messageType: MessageType, message: String): String {
    ToolWindowManager.getInstance(project).notifyByBalloon(ToolWindowId.MESSAGES_WINDOW, messageType, message)
    return message
  }

  /**
   * Copies the build's output into a temporary log file named with [prefix]. The action opens the log
   * in an editor; disposing the disposable deletes the file.
   */
  @JvmStatic
  fun initializeBuildLog(context: BuildContext, prefix: String): Pair<AnAction, Disposable> {
    val log = FileUtil.createTempFile(prefix, ".log", true)
    context.processHandler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) = log.appendText(event.text)
    })
    val action = object : DumbAwareAction(CidrExecutionBundle.message("build.showLog")) {
      override fun actionPerformed(e: AnActionEvent) {
        val file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(log) ?: return
        FileEditorManager.getInstance(context.project).openFile(file, true)
      }
    }
    return Pair.create(action, Disposable { FileUtil.delete(log) })
  }

  /** Refreshes [files] in the virtual file system, then runs [onFinish]. */
  @JvmStatic
  fun refreshFiles(files: Collection<File>, onFinish: Runnable) {
    LocalFileSystem.getInstance().refreshIoFiles(files, true, true, onFinish)
  }
}
