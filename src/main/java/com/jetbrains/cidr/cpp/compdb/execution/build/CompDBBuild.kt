/*
 * Compiles a single file from a compilation database configuration and shows the output in the
 * shared build log tab of the Messages tool window. compileFile does its work inside
 * CidrBuild.execute: it checks the workspace, builds a process from the configuration's
 * environment, directory, compiler and switches, then sets up or reuses the console and a build
 * listener on the UI thread, and finally starts the process. The BuildContext is shared across
 * these steps. createBuildProcess must set its processHandler before the console attaches to it
 * and before the listener is created.
 */
package com.jetbrains.cidr.cpp.compdb.execution.build

import com.intellij.execution.ExecutionException
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.impl.ExecutionManagerImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.idea.ActionsBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.util.ContentsUtil
import com.intellij.util.ui.UIUtil
import com.jetbrains.cidr.CidrBundle
import com.jetbrains.cidr.cpp.CPPBundle
import com.jetbrains.cidr.cpp.compdb.CompDBLog
import com.jetbrains.cidr.cpp.compdb.CompDBWorkspace
import com.jetbrains.cidr.cpp.execution.build.CLionBuildUtil
import com.jetbrains.cidr.cpp.toolchains.CPPBuildUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.ExecutionResult
import com.jetbrains.cidr.execution.build.CidrBuild
import com.jetbrains.cidr.execution.build.CidrBuild.BuildContext
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import com.jetbrains.cidr.execution.build.CidrBuildListener
import com.jetbrains.cidr.execution.build.CidrBuildResult
import com.jetbrains.cidr.execution.build.CidrBuildTaskType
import java.io.File

object CompDBBuild {
  /**
   * taskName is used as the build title and as the title of the error report. preCompileMessage,
   * which may be null, is passed with taskName to the build notification listener.
   */
  fun compileFile(
    project: Project,
    compileConfiguration: CompDBCompileConfiguration,
    taskName: String = ActionsBundle.actionText("CompileFile") + " current file",
    preCompileMessage: String? = null
  ): ExecutionResult<CidrBuildResult> {
    val context = BuildContext(
      project, compileConfiguration, CidrBuildTaskType.COMPILE,
      taskName, CPPBundle.message("cpp.compileFile.progress")
    )
    return CidrBuild.execute(project, context) {
      try {
        val workspace = CompDBWorkspace.getInstance(project)
        // With no workspace, or one not yet initialized, the block returns before any process or
        // console is created, so nothing is compiled.
        if (workspace == null || !workspace.isInitialized) {
          return@execute
        }
        context.processHandler = createBuildProcess(
          compileConfiguration.environment, compileConfiguration.directory, compileConfiguration.compilerExecutable,
          compileConfiguration.switches)
        // The console and tool window content are UI objects, so they are set up on the event
        // dispatch thread. The call waits until setup finishes, so startProcess runs only after
        // the console is attached to the handler.
        UIUtil.invokeAndWaitIfNeeded {
          createBuildListenerAndConsole(
            project, compileConfiguration.environment, workspace.projectPath.toFile(),
            taskName, preCompileMessage, getBuildSessionId(compileConfiguration), context)
        }
        // The configuration's single file is the whole file list for this build.
        CidrBuild.startProcess(project, context, listOf(compileConfiguration.file))
      } catch (ex: ExecutionException) {
        // An ExecutionException is recorded on the context and also reported in the Messages
        // window under taskName. Any other Throwable is only recorded on the context.
        context.error(ex)
        ExecutionUtil.handleExecutionError(project, ToolWindowId.MESSAGES_WINDOW, taskName, ex)
      }
      catch (ex: Throwable) {
        context.error(ex)
      }
    }
  }
  internal fun createBuildProcess(
    environment: CPPEnvironment,
    buildDirectory: File,
    executable: File,
    switches: List<String>
  ): ProcessHandler {
    // The same usePty value is used to build the command line and to create the process, so both
    // agree on whether a pseudo-terminal is used.
    val usePty = CPPBuildUtil.usePty(environment)
    val cmd = CPPBuildUtil.buildCommandLine(
      environment, executable.path, buildDirectory.toPath(),
      switches, true, emptyMap(), usePty)
    CompDBLog.LOG.info("Building: " + cmd.commandLineString)
    CPPBuildUtil.setAdditionalBuildEnvironment(cmd)
    return environment.hostMachine.createProcess(cmd, true, usePty)
  }

  internal fun createBuildListenerAndConsole(
    project: Project,
    environment: CPPEnvironment,
    baseDir: File,
    taskName: String,
    preBuildMessage: String?,
    buildSessionId: Any?,
    context: BuildContext
  ) {
    // The !! operator throws if the Messages tool window is not registered for the project.
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.MESSAGES_WINDOW)!!
    val contentManager = toolWindow.contentManager
    var usedContent: Content? = null
    // Only the first tab whose display name equals the build log title is considered for reuse.
    for (content in contentManager.contents) {
      if (content.displayName == CidrBundle.message("build.logToolWindowName")) {
        usedContent = content
        break
      }
    }
    val consoleView: ConsoleViewImpl
    // Reuse the existing build console only when it belongs to the same build session
    if (usedContent != null && usedContent.component is CompDBBuildConsoleView
        && buildSessionId != null && buildSessionId == CLionBuildUtil.getBuildSessionId(usedContent)) {
      consoleView = usedContent.component as CompDBBuildConsoleView
      // A blank line separates this run's output from the previous run's output in the reused
      // console.
      consoleView.print("\n", ConsoleViewContentType.NORMAL_OUTPUT)
    } else {
      // A new console replaces any tab with the same title. This happens, for example, when the
      // existing tab belongs to another session or when buildSessionId is null.
      consoleView = CompDBBuildConsoleBuilder(project, environment, baseDir).console as ConsoleViewImpl
      usedContent = ContentFactory.SERVICE.getInstance().createContent(consoleView.component, CidrBundle.message("build.logToolWindowName"), true)
      ContentsUtil.addOrReplaceContent(contentManager, usedContent, true)
      if (buildSessionId !== null) {
        // Storing the session id on the content lets a later run of the same session pass the
        // reuse check above.
        usedContent.putUserData(ExecutionManagerImpl.EXECUTION_SESSION_ID_KEY, buildSessionId)
      }
      // Because the console is registered as a child of the content, it is disposed when the tab
      // is disposed.
      Disposer.register(usedContent, consoleView)
      contentManager.addContentManagerListener(CidrBuild.BuildContentRemoveListener(project, contentManager, usedContent, context))
    }
    // The context is stored on the console component under the BuildContext class key, so it can
    // be looked up from the component.
    consoleView.putClientProperty(BuildContext::class.java, context)
    consoleView.attachToProcess(context.processHandler)

    // The connection is tied to the project, so it is closed with the project even if this build's
    // finish event never arrives.
    val buildConnection = project.messageBus.connect(project)
    val listener = CLionBuildUtil.notificationListener(buildConnection, object : CidrBuildListener {
      override fun afterFinished(buildEvent: CidrBuildEvent, result: CidrBuildResult) {
        // Finish events from other builds on the same topic are ignored, and the connection stays
        // open until this build's id is reported.
        if (context.id != buildEvent.buildId) {
          return
        }
        // The window is brought forward only for results that are not INFO, and only if it is not
        // already active.
        if (result.messageType !== MessageType.INFO) {
          if (!toolWindow.isActive) {
            toolWindow.activate(null, false)
          }
        }
        // Disconnecting after handling this build's event means the listener fires only once.
        buildConnection.disconnect()
      }
    }, context.id, context.processHandler, taskName, preBuildMessage)
    buildConnection.subscribe(CidrBuildListener.TOPIC, listener)
  }

  /**
   * A null configuration, or one without a stored session id, gives null, and a null id turns off
   * console reuse.
   */
  internal fun getBuildSessionId(configuration: CompDBCompileConfiguration?): Any? {
    return configuration?.getUserData(ExecutionManagerImpl.EXECUTION_SESSION_ID_KEY)
  }

  fun showBuildNotification(
    project: Project,
    messageType: MessageType,
    message: String
  ): String {
    // Passes the call to CidrBuild and returns its string result unchanged.
    return CidrBuild.showBuildNotification(project, messageType, message)
  }
}
