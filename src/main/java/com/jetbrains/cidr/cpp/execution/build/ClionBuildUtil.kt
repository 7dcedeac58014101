/*
 * Computes a default number of parallel build processes and opens a console for a build in the
 * Messages tool window. createBuildConsole must run on the event dispatch thread. It reuses the
 * existing build-log tab when that tab belongs to the same non-null build session. Otherwise it
 * creates a new console tab, tags it with the session id, ties the console's disposal to the tab
 * and registers a listener for when the tab is removed. In both cases the console is bound to the
 * build context's process, and a build listener is subscribed on the project message bus.
 */
package com.jetbrains.cidr.cpp.execution.build

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.impl.ExecutionManagerImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import com.intellij.util.ContentsUtil
import com.jetbrains.cidr.CidrExecutionBundle
import com.jetbrains.cidr.cpp.CPPLog
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.build.CidrBuild
import com.jetbrains.cidr.execution.build.CidrBuildListener
import java.io.File
import kotlin.math.floor
import kotlin.math.max

fun getDefaultBuildProcesses(): Int {
  return getDefaultBuildProcesses(Runtime.getRuntime().availableProcessors())
}

/**
 * For example, 8 CPUs give floor(6.4) = 6, and 1 CPU gives floor(0.8) = 0, which is raised to 1.
 */
fun getDefaultBuildProcesses(cpuCount: Int): Int {
  // Max 80% of CPUs allowed.
  return max(1, floor(0.8 * cpuCount).toInt())
}

const val ACTION_PLACE = "CLionBuildConsole"

fun createBuildConsole(project: Project,
                       environment: CPPEnvironment,
                       baseDir: File?,
                       taskName: String,
                       preBuildMessage: String?,
                       buildSessionId: Any?,
                       context: CidrBuild.BuildContext): ConsoleView {
  CPPLog.LOG.assertTrue(ApplicationManager.getApplication().isDispatchThread, "Should be called from EDT")
  // The '!!' throws if the project has no Messages tool window.
  val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.MESSAGES_WINDOW)!!

  val manager = toolWindow.contentManager
  // The build-log tab is found by its localized display name.
  val content = manager.contents.firstOrNull { it.displayName == CidrExecutionBundle.message("build.logToolWindowName") }

  val console: ConsoleViewImpl
  // A tab is reused only if it holds a ConsoleViewImpl and has the same session id; a null
  // buildSessionId always produces a new console.
  if (content != null
      && content.component is ConsoleViewImpl
      && buildSessionId != null
      && buildSessionId == CLionBuildUtil.getBuildSessionId(content)) {
    console = content.component as ConsoleViewImpl
    // Prints a blank line to separate this build's output from the earlier output in the reused
    // console.
    console.print("\n", ConsoleViewContentType.NORMAL_OUTPUT)
  }
  else {
    console = CLionBuildConsoleBuilder(project, environment, baseDir).console as ConsoleViewImpl
    var newContent = ContentFactory.SERVICE.getInstance().createContent(
      console.component,
      CidrExecutionBundle.message("build.logToolWindowName"),
      true
    )
    ContentsUtil.addOrReplaceContent(manager, newContent, true)

    if (buildSessionId != null) {
      // Storing the id on the tab lets a later call with the same session find and reuse this
      // console.
      newContent.putUserData(ExecutionManagerImpl.EXECUTION_SESSION_ID_KEY, buildSessionId)
    }
    // The console is disposed together with its tab.
    Disposer.register(newContent, console)
    manager.addContentManagerListener(CidrBuild.BuildContentRemoveListener(project, manager, newContent, context))
  }
  // Stores the build context on the console component, keyed by the BuildContext class, so it can
  // be looked up from the console.
  console.putClientProperty(CidrBuild.BuildContext::class.java, context)
  console.attachToProcess(context.processHandler)

  val connection = project.messageBus.connect()
  // The bus connection is handed to the listener factory together with the build id, the process
  // handler and the messages.
  val buildListener = CLionBuildUtil.notificationListener(connection, context.id, context.processHandler, taskName, preBuildMessage)
  connection.subscribe(CidrBuildListener.TOPIC, buildListener)

  return console
}
