package com.jetbrains.cidr.cpp.execution.build

import com.intellij.execution.ExecutionException
import com.intellij.execution.filters.TextConsoleBuilderImpl
import com.intellij.execution.impl.ExecutionManagerImpl
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import com.intellij.util.ContentsUtil
import com.jetbrains.cidr.CidrBundle
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorType
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.ExecutionResult
import com.jetbrains.cidr.execution.build.CidrBuild
import com.jetbrains.cidr.execution.build.CidrBuildResult
import com.jetbrains.cidr.execution.console.CidrPathConsoleFilter
import java.io.File

/**
 * Builds and cleans CMake configurations with `cmake --build` in their generation directory, using
 * the CMake of the profile that generated them.
 */
object CMakeBuild {
  private const val NOTIFICATION_GROUP = "CMake Build"
  private const val CLEAN_TARGET = "clean"

  /** Builds the explicit target when one is given, else the configuration's own target. */
  @JvmStatic
  fun build(project: Project, configurations: CMakeAppRunConfiguration.BuildAndRunConfigurations): ExecutionResult<CidrBuildResult> {
    val configuration = configurations.buildConfiguration
    return runCMakeBuild(project, configuration, configurations.explicitBuildTargetName ?: configuration.target.name)
  }

  @JvmStatic
  fun clean(project: Project, configurations: CMakeAppRunConfiguration.BuildAndRunConfigurations): ExecutionResult<CidrBuildResult> =
    runCMakeBuild(project, configurations.buildConfiguration, CLEAN_TARGET)

  @JvmStatic
  fun showBuildNotification(project: Project, messageType: MessageType, message: String) {
    val type = when (messageType) {
      MessageType.ERROR -> NotificationType.ERROR
      MessageType.WARNING -> NotificationType.WARNING
      else -> NotificationType.INFORMATION
    }
    Notifications.Bus.notify(Notification(NOTIFICATION_GROUP, message, type), project)
  }

  /**
   * Opens the build console in the Messages tool window (replacing an earlier build tab) and attaches
   * it to the context's process: paths in the output link to files under [baseDir], else under the
   * configuration's generation directory. The tab's removal stops the build.
   */
  @JvmStatic
  fun createBuildListenerAndConsole(project: Project, environment: CPPEnvironment, baseDir: File?, context: CidrBuild.BuildContext,
                                    configuration: CMakeConfiguration?, preBuildMessage: String?, taskName: String,
                                    buildSessionId: Any?, generatorType: CMakeGeneratorType) {
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.MESSAGES_WINDOW) ?: return
    val contentManager = toolWindow.contentManager
    val builder = TextConsoleBuilderImpl(project)
    builder.addFilter(CidrPathConsoleFilter(project, environment, (baseDir ?: configuration?.configurationGenerationDir)?.toPath()))
    val console = builder.console
    val content = ContentFactory.SERVICE.getInstance().createContent(console.component, CidrBundle.message("build.logToolWindowName"), true)
    if (buildSessionId != null) content.putUserData(ExecutionManagerImpl.EXECUTION_SESSION_ID_KEY, buildSessionId)
    ContentsUtil.addOrReplaceContent(contentManager, content, true)
    Disposer.register(content, console)
    contentManager.addContentManagerListener(CidrBuild.BuildContentRemoveListener(project, contentManager, content, context))
    preBuildMessage?.let { console.print(it + "\n", ConsoleViewContentType.SYSTEM_OUTPUT) }
    console.attachToProcess(context.processHandler)
  }

  /**
   * Runs `cmake --build <generation dir> --target <target>` and waits for it. A profile without a
   * CMake, or a CMake that cannot start, sets the failure on the result; otherwise the result tells
   * whether the exit code was 0, and carries the error output of a failed build.
   */
  private fun runCMakeBuild(project: Project, configuration: CMakeConfiguration, target: String): ExecutionResult<CidrBuildResult> {
    val result = ExecutionResult<CidrBuildResult>()
    val cmake = CMakeWorkspace.getInstance(project).profileInfos
      .firstOrNull { it.profile.name == configuration.profileName }?.environment?.cMake
    if (cmake == null) {
      result.setException(ExecutionException(CLionCMakeBundle.message("cmake.build.noCMake.message", configuration.profileName)))
      return result
    }
    val started = System.currentTimeMillis()
    try {
      val output = cmake.executeWithParameters(null, listOf("--build", configuration.configurationGenerationDir.path, "--target", target))
      val succeeded = output.exitCode == 0 && !output.isCancelled && !output.isTimeout
      result.set(CidrBuildResult(succeeded, output.isCancelled, started, System.currentTimeMillis() - started,
                                 message = if (succeeded) "" else output.stderr.trim()))
    }
    catch (e: ExecutionException) {
      result.setException(e)
    }
    return result
  }
}
