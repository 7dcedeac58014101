package com.jetbrains.cidr.cpp.execution.build.runners

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.impl.ExecutionManagerImpl
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectModelExternalSource
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.task.ModuleFilesBuildTask
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.util.ui.UIUtil
import com.jetbrains.cidr.cpp.CPPBundle
import com.jetbrains.cidr.cpp.CPPLog
import com.jetbrains.cidr.cpp.execution.build.CLionBuildUtil
import com.jetbrains.cidr.cpp.execution.build.createBuildConsole
import com.jetbrains.cidr.cpp.toolchains.CPPBuildUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.ExecutionResult
import com.jetbrains.cidr.execution.build.CidrBuild
import com.jetbrains.cidr.execution.build.CidrBuildResult
import com.jetbrains.cidr.execution.build.CidrBuildTaskType
import com.jetbrains.cidr.execution.build.runners.CidrProjectTaskRunner
import com.jetbrains.cidr.execution.build.runners.CidrTaskRunner
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurations
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSpecificSwitchBuilder
import org.jetbrains.concurrency.AsyncPromise
import java.io.File
import java.nio.file.Path

/**
 * "Compile the current file" for a project model that an external system imported: the file is compiled on its own
 * with the compiler, switches and working directory of its resolve configuration, in the toolchain environment the
 * build system gives, and the compiler only checks it, so no object file is left behind.
 */
abstract class CLionCompileResolveConfigurationTaskRunner : CidrProjectTaskRunner() {
  /** The root of the imported project: the build log's base and the compiler's working directory when the configuration names none. */
  abstract fun projectDir(project: Project): Path

  /** Whether the build system's model is loaded, so that the project's files have resolve configurations. */
  abstract fun canRun(project: Project): Boolean

  /** The toolchain environment the compiler of [configuration] runs in. */
  @Throws(ExecutionException::class)
  abstract fun environment(project: Project, configuration: OCResolveConfiguration): CPPEnvironment

  /** The build system the compile configurations are reported as coming from. */
  abstract fun externalSource(project: Project): ProjectModelExternalSource

  override fun getBuildSystemId(): String = javaClass.name

  override fun canRun(projectTask: ProjectTask): Boolean =
    projectTask is ModuleFilesBuildTask && projectTask.files.isNotEmpty() && projectTask.files.all {
      !it.isDirectory && (OCFileTypeHelpers.isSourceFile(it.name) || OCFileTypeHelpers.isHeaderFile(it.name))
    }

  override fun canRun(project: Project, projectTask: ProjectTask): Boolean = canRun(project) && canRun(projectTask)

  override fun runnerForTask(task: ProjectTask, project: Project): CidrTaskRunner? =
    if (task is ModuleFilesBuildTask) compileTaskRunner else null

  /** How [root] is compiled in the first resolve configuration of its targets that names a compiler; null when none does. */
  @Throws(ExecutionException::class)
  fun compileConfiguration(project: Project, root: VirtualFile): CompileConfiguration? {
    for (configuration in OCResolveConfigurations.getAllBuildConfigurationsOfTargetsOfFile(root, project)) {
      ProgressManager.checkCanceled()
      val kind = configuration.getDeclaredLanguageKind(root) ?: CLanguageKind.CPP
      val settings = configuration.getCompilerSettings(kind, root)
      val compiler = settings.compilerExecutable ?: continue
      val switches = settings.compilerSwitches?.getList(CidrCompilerSwitches.Format.RAW)?.toMutableList() ?: ArrayList()
      settings.compilerKind?.let { compilerKind ->
        CompilerSpecificSwitchBuilder.getBuilder(compilerKind)?.let {
          // In its configuration's language (CMake's LANGUAGE may differ from the extension's), unless its switches name one.
          if (compilerKind.resolveLanguage(switches) == null) it.withLanguageKind(kind)
          switches.addAll(it.withSyntaxOnly().buildRaw())
        }
      }
      val environment = environment(project, configuration)
      environment.toEnvPath(root.path)?.let { switches.add(it) }
      return CompileConfiguration(configuration.uniqueId, environment, settings.compilerWorkingDir ?: projectDir(project).toFile(),
                                  VfsUtil.virtualToIoFile(root), compiler, switches, externalSource(project))
    }
    return null
  }

  fun commandLine(configuration: CompileConfiguration): GeneralCommandLine =
    CPPBuildUtil.buildCommandLine(configuration.environment, configuration.compilerExecutable.path, configuration.directory.toPath(),
                                  configuration.switches, true, emptyMap(), CPPBuildUtil.usePty(configuration.environment))

  /** Runs the compiler through the build engine, its output in the build log of the Messages window. */
  fun compile(project: Project, configuration: CompileConfiguration, taskName: String, preBuildMessage: String?): ExecutionResult<CidrBuildResult> {
    val context = CidrBuild.BuildContext(project, configuration, CidrBuildTaskType.COMPILE, taskName,
                                         CPPBundle.message("cpp.compileFile.progress"))
    return CidrBuild.execute(project, context) {
      try {
        val environment = configuration.environment
        val commandLine = commandLine(configuration)
        CPPBuildUtil.setAdditionalBuildEnvironment(commandLine)
        CPPLog.LOG.info("Compiling: " + commandLine.commandLineString)
        context.processHandler = environment.hostMachine.createProcess(commandLine, true, CPPBuildUtil.usePty(environment))
        UIUtil.invokeAndWaitIfNeeded {
          createBuildConsole(project, environment, projectDir(project).toFile(), taskName, preBuildMessage,
                             configuration.getUserData(ExecutionManagerImpl.EXECUTION_SESSION_ID_KEY), context)
        }
        CidrBuild.startProcess(project, context, listOf(configuration.file))
      }
      catch (ex: ExecutionException) {
        context.error(ex)
        ExecutionUtil.handleExecutionError(project, ToolWindowId.MESSAGES_WINDOW, taskName, ex)
      }
      catch (ex: Throwable) {
        context.error(ex)
      }
    }
  }

  /** One file compiled with its compiler and switches in [directory]. */
  class CompileConfiguration(
    private val configName: String,
    val environment: CPPEnvironment,
    val directory: File,
    val file: File,
    val compilerExecutable: File,
    val switches: List<String>,
    private val source: ProjectModelExternalSource
  ) : UserDataHolderBase(), CidrBuildConfiguration {
    override val name: String get() = configName

    override fun getExternalSource(): ProjectModelExternalSource = source
  }

  private val compileTaskRunner = object : CLionCompileTaskRunner<CompileConfiguration>() {
    override fun acceptConfiguration(file: VirtualFile?, configuration: CompileConfiguration?): Boolean =
      file != null && configuration != null

    override fun doGetConfiguration(project: Project, file: VirtualFile): Pair<CompileConfiguration?, VirtualFile?> {
      if (!this@CLionCompileResolveConfigurationTaskRunner.canRun(project)) return null to null
      // A file is its own root unless a provider knows the files it is compiled through.
      for (root in findRoots(project, file).ifEmpty { listOf(file) }) {
        compileConfiguration(project, root)?.let { return it to root }
      }
      return null to null
    }

    override fun doBuild(project: Project, currentFile: VirtualFile, buildFile: VirtualFile, configuration: CompileConfiguration,
                         context: ProjectTaskContext, promise: AsyncPromise<ProjectTaskRunner.Result>, taskName: String,
                         preBuildMessage: String) {
      CLionBuildUtil.handleProjectTaskResults(compile(project, configuration, taskName, preBuildMessage), promise)
    }

    override fun showBuildNotification(project: Project, messageType: MessageType, message: String) {
      CidrBuild.showBuildNotification(project, messageType, message)
    }
  }
}
