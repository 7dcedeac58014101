/*
 * Runs CMake builds and cleans through one path: the profile's environment is found by name, a
 * build context is created, and the engine runs a closure that creates the process, opens the
 * console and then starts the process. Clean is a build of CMake's "clean" target. The process
 * handler must be set on the context before the console is made, because the console attaches to
 * it. Build notifications map the message type to a notification type.
 */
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
import com.jetbrains.cidr.execution.build.CidrBuildTaskType
import com.jetbrains.cidr.cpp.toolchains.CPPBuildUtil
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.intellij.util.ui.UIUtil
import com.jetbrains.cidr.execution.console.CidrPathConsoleFilter
import java.io.File

/**
 * Builds and cleans CMake configurations with `cmake --build` in their generation directory, using
 * the CMake of the profile that generated them.
 */
object CMakeBuild {
  /**
   * Group id of every notification that showBuildNotification sends.
   */
  private const val NOTIFICATION_GROUP = "CMake Build"
  /**
   * CMake's built-in target name; building it removes the build outputs, which is how clean is
   * done.
   */
  private const val CLEAN_TARGET = "clean"

  /** Builds the explicit target when one is given, else the configuration's own target. */
  @JvmStatic
  fun build(project: Project, configurations: CMakeAppRunConfiguration.BuildAndRunConfigurations): ExecutionResult<CidrBuildResult> {
    val configuration = configurations.buildConfiguration
    // The name goes straight to --target: an explicit "tests" builds tests even when the
    // configuration's target is app.
    return runCMakeBuild(project, configurations, configurations.explicitBuildTargetName ?: configuration.target.name, CidrBuildTaskType.BUILD)
  }

  @JvmStatic
  fun clean(project: Project, configurations: CMakeAppRunConfiguration.BuildAndRunConfigurations): ExecutionResult<CidrBuildResult> =
    runCMakeBuild(project, configurations, CLEAN_TARGET, CidrBuildTaskType.CLEAN)

  @JvmStatic
  fun showBuildNotification(project: Project, messageType: MessageType, message: String) {
    // Errors and warnings keep their level; every other message type, such as INFO, becomes an
    // information notification.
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
    // Without a Messages tool window the function returns and no console is made.
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.MESSAGES_WINDOW) ?: return
    val contentManager = toolWindow.contentManager
    val builder = TextConsoleBuilderImpl(project)
    // baseDir takes precedence over the generation directory; with both null the filter gets a
    // null path.
    builder.addFilter(CidrPathConsoleFilter(project, environment, (baseDir ?: configuration?.configurationGenerationDir)?.toPath()))
    val console = builder.console
    val content = ContentFactory.SERVICE.getInstance().createContent(console.component, CidrBundle.message("build.logToolWindowName"), true)
    // Lets CLionBuildUtil.getBuildSessionId map the tab back to its session; a null id is not
    // stored.
    if (buildSessionId != null) content.putUserData(ExecutionManagerImpl.EXECUTION_SESSION_ID_KEY, buildSessionId)
    // The new tab replaces an earlier content of the same name and is selected.
    ContentsUtil.addOrReplaceContent(contentManager, content, true)
    // Disposing the tab also disposes the console.
    Disposer.register(content, console)
    contentManager.addContentManagerListener(CidrBuild.BuildContentRemoveListener(project, contentManager, content, context))
    // Printed before attaching, so it appears above the process output.
    preBuildMessage?.let { console.print(it + "\n", ConsoleViewContentType.SYSTEM_OUTPUT) }
    // context.processHandler must already be set; runCMakeBuild assigns it just before calling
    // this.
    console.attachToProcess(context.processHandler)
  }

  /**
   * Runs `cmake --build <generation dir> --target <target>` with its output in the build console, as the
   * compilation database build does. A profile without a CMake, or a CMake that cannot start, sets the
   * failure on the result; otherwise the result tells whether the build succeeded, with its first error.
   */
  private fun runCMakeBuild(project: Project, configurations: CMakeAppRunConfiguration.BuildAndRunConfigurations, target: String,
                            taskType: CidrBuildTaskType): ExecutionResult<CidrBuildResult> {
    val configuration = configurations.buildConfiguration
    // The profile is matched by name; a profile that no longer exists gives no environment and so
    // the no-CMake failure below.
    val environment = CMakeWorkspace.getInstance(project).profileInfos
      .firstOrNull { it.profile.name == configuration.profileName }?.environment
    val cmake = environment?.cMake
    // The failure is returned as an exception on the result, with no process or console created.
    if (cmake == null) {
      val result = ExecutionResult<CidrBuildResult>()
      result.setException(ExecutionException(CLionCMakeBundle.message("cmake.build.noCMake.message", configuration.profileName)))
      return result
    }
    // Used as the task name, e.g. target "clean" gives "cmake --build --target clean".
    val taskName = "cmake --build --target $target"
    val context = CidrBuild.BuildContext(project, configuration, taskType, taskName, CLionCMakeBundle.message("progress.title.executing.cmake.build"))
    return CidrBuild.execute(project, context) {
      try {
        // Passes no working directory and no PTY, unlike the single-file compile, which passes
        // both.
        val commandLine = CPPBuildUtil.buildCommandLine(environment, cmake.executablePath, null,
                                                        listOf("--build", configuration.configurationGenerationDir.path, "--target", target),
                                                        true, emptyMap(), false)
        // The environment adjusts the command for a build before the extra build environment
        // variables are added.
        environment.prepare(commandLine, CidrToolEnvironment.PrepareFor.BUILD)
        CPPBuildUtil.setAdditionalBuildEnvironment(commandLine)
        // Stored on the context first, because the console below attaches to this handler.
        context.processHandler = environment.hostMachine.createProcess(commandLine, true, false)
        // Blocks until the console exists on the UI thread, so the process is started only after
        // its output has a tab to go to.
        UIUtil.invokeAndWaitIfNeeded {
          // The session id comes from the configurations' user data, where
          // CMakeConfigurationTaskRunner puts it.
          createBuildListenerAndConsole(project, environment, null, context, configuration, null, taskName,
                                        configurations.getUserData(ExecutionManagerImpl.EXECUTION_SESSION_ID_KEY),
                                        CMakeGeneratorType.fromGeneratorSpec(configuration.generator?.name))
        }
        // No source files are passed, unlike the single-file compile, which passes its file.
        CidrBuild.startProcess(project, context, emptyList())
      }
      catch (e: ExecutionException) {
        // A failure while preparing or creating the process is recorded on the context instead of
        // propagating out of the closure.
        context.error(e)
      }
    }
  }
}
