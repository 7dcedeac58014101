/*
 * Runs Swift Package Manager build, clean and generate-main commands through CidrBuild and mirrors
 * each run in the Build tool window. Each public entry point gets a command from
 * SwiftPackageManagerExecutionHelper, wraps it in a CidrBuild.BuildContext and passes both to
 * executeBuild. executeBuild configures the environment and hands CidrBuild.execute a Runnable.
 * That Runnable posts a start event, attaches listeners that forward process output, subscribes
 * for the matching finish event, and only then starts the process. The start, output and finish
 * events of one run share a random build task id.
 */
package com.jetbrains.swift.swiftpm.execution

import com.intellij.build.BuildContentManager
import com.intellij.build.BuildViewManager
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.events.impl.FailureResultImpl
import com.intellij.build.events.impl.FinishBuildEventImpl
import com.intellij.build.events.impl.OutputBuildEventImpl
import com.intellij.build.events.impl.StartBuildEventImpl
import com.intellij.build.events.impl.SuccessResultImpl
import com.intellij.execution.Executor
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ColoredProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.cidr.CidrExecutionBundle
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.console.CidrPathConsoleFilter
import com.jetbrains.cidr.execution.ExecutionResult
import com.jetbrains.cidr.execution.build.CidrBuild
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import com.jetbrains.cidr.execution.build.CidrBuildListener
import com.jetbrains.cidr.execution.build.CidrBuildResult
import com.jetbrains.cidr.execution.build.CidrBuildTaskType
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.execution.testing.SwiftPackageManagerTestRunConfiguration
import java.io.File
import java.nio.file.Paths
import java.util.UUID

object SwiftPackageManagerBuild {
  /**
   * Selects the command: only the target, everything, or everything with coverage.
   */
  enum class Type {
    ONLY_USED,
    ALL,
    ALL_WITH_COVERAGE
  }

  /**
   * Returns false when the configuration has no build target; otherwise get() waits for the
   * result. The Coverage executor is checked first, so a test configuration run under it gets
   * ALL_WITH_COVERAGE, under any other executor ALL, and any other configuration gets ONLY_USED.
   */
  fun build(configuration: SwiftPackageManagerRunConfigurationBase, executor: Executor): Boolean {
    return configuration.buildTarget?.let { target ->
      build(
        configuration.project,
        target,
        if (executor.id == "Coverage")
          Type.ALL_WITH_COVERAGE
        else if (configuration is SwiftPackageManagerTestRunConfiguration)
          Type.ALL
        else
          Type.ONLY_USED
      ).get().succeeded
    } ?: false
  }

  /**
   * Test targets build everything and other targets only themselves; unlike the overload above,
   * the result is returned without waiting for it.
   */
  fun build(project: Project,
            configuration: SwiftPackageManagerBuildConfiguration,
            additionalListener: ProcessListener? = null) =
    configuration.target.let {
      build(
        project,
        it,
        if (it.isTest) Type.ALL else Type.ONLY_USED,
        additionalListener
      )
    }

  private fun build(project: Project,
                    buildTarget: SwiftPackageManagerBuildTarget,
                    type: Type,
                    additionalListener: ProcessListener? = null): ExecutionResult<CidrBuildResult> {
    // Commands run in the directory that holds the package manifest.
    val workDir = buildTarget.manifest.parentFile
    val targetName = buildTarget.name
    // single() throws unless the target has exactly one build configuration.
    val buildRootPath =
      buildTarget.buildConfigurations.single().buildWorkingDir.absolutePath
    val helper = SwiftPackageManagerExecutionHelper.getInstance()
    val command = when (type) {
      // The coverage command is built from workDir alone, without buildRootPath or the target
      // name.
      Type.ALL_WITH_COVERAGE ->
        helper.createBuildAllWithCoverageCommand(workDir)
      Type.ALL ->
        helper.createBuildAllCommand(workDir, buildRootPath)
      Type.ONLY_USED ->
        helper.createBuildTargetCommand(workDir, buildRootPath, targetName)
    }
    return executionBuild(project, targetName, command, additionalListener)
  }

  /**
   * Labels the build with the project name, since no single target is involved.
   */
  fun buildAll(project: Project,
               workDir: File,
               buildRootPath: String,
               additionalListener: ProcessListener? = null): ExecutionResult<CidrBuildResult> {
    val helper = SwiftPackageManagerExecutionHelper.getInstance()
    val command = helper.createBuildAllCommand(workDir, buildRootPath)
    return executionBuild(project, project.name, command, additionalListener)
  }

  /**
   * Wraps the command in a BUILD context whose configuration supplies only a name.
   */
  private fun executionBuild(project: Project,
                             buildConfigurationName: String,
                             command: GeneralCommandLine,
                             additionalListener: ProcessListener?): ExecutionResult<CidrBuildResult> {
    return executeBuild(
      project,
      command,
      CidrBuild.BuildContext(
        project,
        object : CidrBuildConfiguration {
          override val name: String get() = buildConfigurationName
        },
        CidrBuildTaskType.BUILD,
        CidrExecutionBundle.message("task.execution.build"),
        CidrExecutionBundle.message("build.progress")
      ),
      additionalListener
    )
  }

  private fun executeBuild(project: Project,
                           command: GeneralCommandLine,
                           context: CidrBuild.BuildContext,
                           additionalListener: ProcessListener? = null): ExecutionResult<CidrBuildResult> {
    // The environment is configured on the command before its working directory is read, and
    // before it is handed to the process handler.
    SwiftPackageManagerEnvironmentConfigurator.configure(command)
    val basePath = command.workDirectory.absolutePath
    return CidrBuild.execute(
      project,
      context,
      object : Runnable {
        override fun run() {
          // When the workspace is not initialized, nothing is posted to the build view and no
          // process starts.
          if (!SwiftPackageManagerWorkspace.getInstance(project).isInitialized) return
          val viewManager = project.service<BuildViewManager>()
          val application = ApplicationManager.getApplication()
          // The tool window is only shown when not headless; events are still sent to the view
          // manager either way.
          if (!application.isHeadlessEnvironment) {
            val buildToolWindow = BuildContentManager.getInstance(project).orCreateToolWindow
            buildToolWindow.isAvailable = true
            buildToolWindow.show(null)
          }

          // A fresh random id per run keeps this run's events apart from those of concurrent or
          // earlier builds in the shared BuildViewManager.
          val buildTaskId = "build:${UUID.randomUUID()}"
          // The console filter is given the command's working directory as its base path.
          val startBuildEvent = StartBuildEventImpl(
            DefaultBuildDescriptor(buildTaskId, project.name, basePath, System.currentTimeMillis()),
            context.progressTitle
          ).withExecutionFilter(CidrPathConsoleFilter(project, CidrToolEnvironment(), Paths.get(basePath)))
          viewManager.onEvent(buildTaskId, startBuildEvent)

          // The handler is stored in the context because CidrBuild.startProcess runs it later;
          // every listener below must be attached before that call.
          context.processHandler = ColoredProcessHandler(command)
          val indicator = context.indicator
          val buildListener = SwiftPackageManagerBuildListener(project, indicator, viewManager, buildTaskId)
          context.processHandler.addProcessListener(buildListener)

          if (additionalListener != null) context.processHandler.addProcessListener(additionalListener)

          val outputListener = object : ProcessAdapter() {
            // The last argument is true only for STDOUT, so stderr and system text are passed as
            // not stdout.
            override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
              viewManager.onEvent(
                buildTaskId,
                OutputBuildEventImpl(buildTaskId, event.text, outputType == ProcessOutputTypes.STDOUT)
              )
            }
          }
          context.processHandler.addProcessListener(outputListener)

          val connection = project.messageBus.connect()
          val buildFinishListener = object : CidrBuildListener {
            override fun afterFinished(buildEvent: CidrBuildEvent, result: CidrBuildResult) {
              // The topic is project-wide, so finish events of other builds are ignored by
              // comparing ids.
              if (context.id != buildEvent.buildId) return
              // Only the ERROR notification type becomes a failure result; every other message
              // type is reported as success.
              val type = result.messageType.toNotificationType()
              val finishBuildEvent = FinishBuildEventImpl(
                buildTaskId, null,
                System.currentTimeMillis(), result.message,
                if (type == NotificationType.ERROR)
                  FailureResultImpl(null as Throwable?)
                else
                  SuccessResultImpl()
              )
              viewManager.onEvent(buildTaskId, finishBuildEvent)
              // Disconnecting after the first matching event keeps the listener from outliving
              // this build.
              connection.disconnect()
            }
          }
          // Subscribed before startProcess so the finish event cannot be missed. The connection is
          // disconnected once this build's finish event has been handled.
          connection.subscribe(CidrBuildListener.TOPIC, buildFinishListener)
          CidrBuild.startProcess(project, context, emptyList())
        }
      }
    )
  }

  /**
   * Runs the clean command under the CLEAN task type, named after the project, with no extra
   * listener.
   */
  fun clean(
    project: Project
  ): ExecutionResult<CidrBuildResult> =
    executeBuild(
      project,
      SwiftPackageManagerExecutionHelper.getInstance().createCleanCommand(project),
      CidrBuild.BuildContext(
        project,
        object : CidrBuildConfiguration {
          override val name: String get() = project.name
        },
        CidrBuildTaskType.CLEAN,
        CidrExecutionBundle.message("build.clean"),
        CidrExecutionBundle.message("build.clean.progress")

      )
    )

  /**
   * Reuses the CLEAN task type, but with its own title and progress text from the Swift package
   * bundle.
   */
  fun generateLinuxMain(
    project: Project
  ): ExecutionResult<CidrBuildResult> =
    executeBuild(
      project,
      SwiftPackageManagerExecutionHelper.getInstance().createGenerateLinuxMainCommand(project),
      CidrBuild.BuildContext(
        project,
        object : CidrBuildConfiguration {
          override val name: String get() = project.name
        },
        CidrBuildTaskType.CLEAN,
        SwiftPackageManagerBundle.message("generate.linux.main"),
        SwiftPackageManagerBundle.message("generate.linux.main.progress")
      )
    )
}
