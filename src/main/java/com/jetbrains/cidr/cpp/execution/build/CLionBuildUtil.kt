package com.jetbrains.cidr.cpp.execution.build

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.util.Key
import com.intellij.task.ProjectTaskRunner
import com.jetbrains.cidr.execution.ExecutionResult
import com.jetbrains.cidr.execution.build.CidrBuildResult
import org.jetbrains.concurrency.AsyncPromise
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.impl.ExecutionManagerImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.ui.content.Content
import com.intellij.util.messages.MessageBusConnection
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.execution.build.CidrBuild
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import com.jetbrains.cidr.execution.build.CidrBuildId
import com.jetbrains.cidr.execution.build.CidrBuildListener
import com.jetbrains.cidr.execution.build.CidrBuildUtil

/**
 * Helpers shared by the CLion build task runners.
 */
object CLionBuildUtil {
  /** Put on a build configuration that a before-run step builds: the settings of the run it is built for. */
  @JvmField
  val BEFORE_RUN_TASK_CONFIGURATION: Key<RunnerAndConfigurationSettings> = Key.create("CLION_BEFORE_RUN_TASK_CONFIGURATION")

  /**
   * Waits for the build result and hands it to the task promise: a canceled build is ABORTED, a
   * succeeded one SUCCESS, anything else (a failed build, or a build that could not run) FAILURE.
   */
  @JvmStatic
  fun handleProjectTaskResults(result: ExecutionResult<CidrBuildResult>, promise: AsyncPromise<ProjectTaskRunner.Result>) =
    CidrBuildUtil.handleProjectTaskResults(result, promise)

  /** The build session a build log tab was made for, or null. */
  @JvmStatic
  fun getBuildSessionId(content: Content): Any? = content.getUserData(ExecutionManagerImpl.EXECUTION_SESSION_ID_KEY)

  /**
   * The text a build console opens with: the pre-build message on its own line, then the action
   * with the target and configuration it is done on, e.g. "Build app | Debug".
   */
  @JvmStatic
  fun buildDescription(preBuildMessage: String?, action: String, target: String?, configuration: String?): String {
    val what = listOfNotNull(action + (target?.let { " $it" } ?: ""), configuration).joinToString(" | ")
    return listOfNotNull(preBuildMessage, what).joinToString("\n")
  }

  @JvmStatic
  fun notificationListener(connection: MessageBusConnection, buildId: CidrBuildId, processHandler: ProcessHandler,
                           taskName: String, preBuildMessage: String?): CidrBuildListener =
    notificationListener(connection, null, buildId, processHandler, taskName, preBuildMessage)

  /**
   * Listens for the build [buildId] alone: prints the pre-build message to its console when it
   * starts, and the result message when it ends, then hands the event to [listener] and
   * disconnects [connection].
   */
  @JvmStatic
  fun notificationListener(connection: MessageBusConnection, listener: CidrBuildListener?, buildId: CidrBuildId,
                           processHandler: ProcessHandler, taskName: String, preBuildMessage: String?): CidrBuildListener =
    object : CidrBuildListener {
      override fun beforeStarted(buildEvent: CidrBuildEvent) {
        if (buildEvent.buildId != buildId) return
        processHandler.notifyTextAvailable("${preBuildMessage ?: taskName}\n", ProcessOutputTypes.SYSTEM)
        listener?.beforeStarted(buildEvent)
      }

      override fun afterFinished(buildEvent: CidrBuildEvent, result: CidrBuildResult) {
        if (buildEvent.buildId != buildId) return
        processHandler.notifyTextAvailable("${result.message}\n", ProcessOutputTypes.SYSTEM)
        listener?.afterFinished(buildEvent, result)
        connection.disconnect()
      }
    }

  /** Stops the build whose context the console carries. */
  class StopBuildAction(private val console: ConsoleViewImpl) :
    DumbAwareAction(CLionExecutionBundle.messagePointer("cpp.build.stop"), AllIcons.Actions.Suspend) {
    private val context get() = console.getClientProperty(CidrBuild.BuildContext::class.java) as? CidrBuild.BuildContext

    override fun update(e: AnActionEvent) {
      e.presentation.isEnabled = context?.isRunning() == true
    }

    override fun actionPerformed(e: AnActionEvent) {
      context?.stop()
    }
  }
}
