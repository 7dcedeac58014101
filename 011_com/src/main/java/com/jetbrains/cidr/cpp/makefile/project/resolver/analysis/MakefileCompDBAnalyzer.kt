/*
 * Runs the compiledb tool around make to produce a compile_commands.json file, imports it through
 * the compilation-database resolver, and sends one compilation command per resolved configuration
 * to the analysis channel. analyze runs the steps in a fixed order: delete the old file, refresh
 * the file system, run the scan build, refresh again, resolve, then send. An ensureActive check
 * follows each step, so cancelling the scope stops the pipeline between steps. This includes the
 * scope cancelling itself after a failed scan. Process output is passed to the stage listener as
 * it arrives.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.coroutineDispatchingContext
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.jetbrains.cidr.cpp.compdb.project.CompDBProjectResolver
import com.jetbrains.cidr.cpp.compdb.settings.CompDBExecutionSettings
import com.jetbrains.cidr.cpp.makefile.MakefileLog
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefilePipelineStageListener
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileProjectAnalyzer
import com.jetbrains.cidr.cpp.makefile.project.resolver.MakefileResolverState
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.CompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.MakefileAnalysisMessage
import com.jetbrains.cidr.cpp.makefile.project.resolver.messages.ScanBuildFailure
import com.jetbrains.cidr.cpp.makefile.settings.MakefileExecutionSettings
import com.jetbrains.cidr.cpp.makefile.tool.MakeSwitchBuilder
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.toolchains.CPPBuildUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.external.system.model.ExternalModule
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.SendChannel
import java.io.IOException

/**
 * The analyzer is its own CoroutineScope over the given context, so cancel() and ensureActive()
 * act on that context's Job.
 */
class MakefileCompDBAnalyzer(
  val resolverState: MakefileResolverState,
  private val stageListener: MakefilePipelineStageListener,
  override val coroutineContext: CoroutineContext
) : MakefileProjectAnalyzer, CoroutineScope {

  override suspend fun analyze(analyzerOutput: SendChannel<MakefileAnalysisMessage>) {
    deleteOldCompDB()

    // This is a synchronous, non-recursive refresh, so the file system view matches the disk after
    // the old file is deleted and before compiledb writes a new one.
    LocalFileSystem.getInstance().refreshIoFiles(listOf(resolverState.projectPath.toFile()), false, false, {})
    ensureActive()

    runScanBuild(analyzerOutput)
    ensureActive()

    // The second refresh lets the resolver see the compile_commands.json file that compiledb just
    // wrote.
    LocalFileSystem.getInstance().refreshIoFiles(listOf(resolverState.projectPath.toFile()), false, false, {})
    ensureActive()

    // If resolution yields no module, analyze returns without sending any commands.
    val module = runCompDB() ?: return
    ensureActive()

    feedExternalModule(analyzerOutput, module)
  }

  private suspend fun runScanBuild(channel: SendChannel<MakefileAnalysisMessage>) {
    // An ExecutionException thrown while starting the process counts as a failed scan, just like a
    // nonzero exit code.
    val success = try {
      doRunScanBuild()
    }
    catch (ignored: ExecutionException) {
      false
    }

    if (!success) {
      channel.send(ScanBuildFailure())
      // Cancelling the scope makes the ensureActive after runScanBuild throw, so the refresh,
      // resolve and send steps never run after a ScanBuildFailure.
      cancel()
    }
  }

  private suspend fun doRunScanBuild(): Boolean {
    val handler = doCreateHandler(resolverState.environment)
    // The deferred is a child of the scope's Job, so cancelling the analysis also cancels the
    // await below.
    val scanDeferred = CompletableDeferred<Int>(parent = coroutineContext[Job])
    handler.addProcessListener(object : ProcessAdapter() {
      override fun startNotified(event: ProcessEvent) {
        MakefileLog.LOG.debug("Started compiledb: " + handler.commandLine)
      }

      override fun processTerminated(event: ProcessEvent) {
        MakefileLog.LOG.debug("Terminated compiledb. Exit code = " + event.exitCode)
        // Completing the deferred here is the only thing that releases the await in
        // doRunScanBuild.
        scanDeferred.complete(event.exitCode)
      }

      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        // Output types that cannot be cast to ProcessOutputType are reported as stdout.
        stageListener.onOutput(event.text, ProcessOutputType.tryCast(outputType) ?: ProcessOutputType.STDOUT)
      }
    })
    // The listener is attached before startNotify, so the start, text and termination events all
    // reach it.
    handler.startNotify()

    val exitCode = try {
      scanDeferred.await()
    }
    finally {
      // If the await was cancelled, the still-running compiledb process is destroyed instead of
      // being left behind.
      if (!handler.isProcessTerminated) handler.destroyProcess()
    }
    // Only exit code 0 counts as success; for example, make failing with code 2 gives false and
    // leads to ScanBuildFailure.
    return exitCode == 0
  }

  private fun doCreateHandler(environment: CPPEnvironment): BaseProcessHandler<out Process> {
    // If the environment has no make configured, plain "make" is used and resolved by the command
    // line.
    val makeExecutable = environment.make?.executablePath ?: "make"
    val buildTarget = resolverState.executionSettings.buildTarget

    val makeSwitches = MakeSwitchBuilder.getInstance()
      .withExecutable(FileUtil.toSystemIndependentName(makeExecutable))
      .withTarget(buildTarget)
      .build()

    val compDBGenerator = resolverState.executionSettings.compDBGenerator
    // The configured generator is mapped into the environment's path form; if the setting or the
    // mapping is null, "compiledb" is used.
    val compDBExecutable = if (compDBGenerator != null) environment.toEnvPath(compDBGenerator) ?: "compiledb" else "compiledb"
    // compiledb is given "make --cmd" followed by the switches built from the make executable and
    // the target.
    val compDBSwitches = listOf("make", "--cmd")
    ensureActive()

    val usePty = CPPBuildUtil.usePty(environment)
    val cmd = CPPBuildUtil.buildCommandLine(environment, compDBExecutable, resolverState.projectPath,
                                            compDBSwitches + makeSwitches, true, emptyMap(), usePty)
    MakefileLog.LOG.info("Starting compiledb: " + cmd.commandLineString)
    return environment.hostMachine.createProcess(cmd, true, usePty)
  }

  private suspend fun deleteOldCompDB() {
    val uiContext = AppUIExecutor.onUiThread().coroutineDispatchingContext()
    val projectPath = VfsUtil.findFile(resolverState.projectPath, false) ?: return
    ensureActive()

    // The project path may be either a directory containing compile_commands.json or that file
    // itself; anything else skips deletion.
    val compDBFile = when {
      projectPath.isDirectory -> projectPath.findChild("compile_commands.json")
      projectPath.name == "compile_commands.json" -> projectPath
      else -> null
    } ?: return
    ensureActive()

    // The delete runs on the UI thread inside a write action and an undo-transparent command; an
    // IOException is only logged, so analysis continues with the old file possibly still present.
    val actionToRun = Runnable {
      CommandProcessor.getInstance().runUndoTransparentAction(Runnable {
        ApplicationManager.getApplication().runWriteAction(Runnable {
          try {
            compDBFile.delete(this)
          }
          catch (ex: IOException) {
            MakefileLog.LOG.debug("Can't delete old compile_commands.json", ex)
          }
        })
      })
    }
    withContext(uiContext) {
      actionToRun.run()
    }
  }

  private fun runCompDB(): ExternalModule? {
    val compDBSettings = CompDBExecutionSettings.from(resolverState.executionSettings)
    // The parent event id is copied so that the resolver's events attach to the same parent event
    // as the Makefile import.
    resolverState.executionSettings.getUserData(CompDBProjectResolver.PARENT_EVENT_ID_KEY)?.let {
      compDBSettings.putUserData(CompDBProjectResolver.PARENT_EVENT_ID_KEY, it)
    }

    // Resolution runs under the resolver state's progress indicator, and a null project node ends
    // the analysis with no module.
    val projectNode = ProgressManager.getInstance().runProcess(
      Computable { CompDBProjectResolver().resolveProjectMakefile(resolverState.id, resolverState.projectPath.toString(), compDBSettings, resolverState.listener) },
      resolverState.indicator) ?: return null
    ensureActive()

    // Only the first OC module node found in the tree is used.
    val node = ExternalSystemApiUtil.findFirstRecursively(projectNode) { node -> node.key == ExternalModule.OC_MODULE_KEY } ?: return null
    return node.data as ExternalModule
  }

  private suspend fun feedExternalModule(channel: SendChannel<MakefileAnalysisMessage>, module: ExternalModule) {
    // Each resolve configuration uses only its first language configuration's compiler and its
    // first file configuration. For example, compiler /usr/bin/gcc, switches -O2 -c and file a.c
    // give the arguments [gcc path, -O2, -c, a.c path], run in the mapped build directory.
    module.resolveConfigurations.asSequence()
      .map {
        val compilerExecutable = it.languageConfigurations.first().compilerExecutable!!
        val envCompiler = resolverState.environment.toEnvPath(compilerExecutable.path)

        val filteredSwitches = it.fileConfigurations.first().compilerSwitches.map { `switch` -> MkParsedArg(`switch`) }.toTypedArray()
        val file = resolverState.environment.toEnvPath(it.fileConfigurations.first().file.path)
        val directory = MkParsedArg(resolverState.environment.toEnvPath(it.buildWorkingDir.path))

        CompilationCommand(directory, listOf(MkParsedArg(envCompiler), *filteredSwitches, MkParsedArg(file)), null)
      }
      .forEach { channel.send(it) }
  }
}

/**
 * Copies the toolchain name, arguments, environment variables, VM options, parent-env flag,
 * verbose-processing flag and remote process idle TTL from the Makefile settings.
 */
private fun CompDBExecutionSettings.Companion.from(makefileSettings: MakefileExecutionSettings): CompDBExecutionSettings
    = (CompDBExecutionSettings(makefileSettings.toolchainName)
        .withArguments(makefileSettings.arguments)
        .withEnvironmentVariables(makefileSettings.env)
        .withVmOptions(makefileSettings.jvmArguments)
        .passParentEnvs(makefileSettings.isPassParentEnvs) as CompDBExecutionSettings)
        .apply {
            isVerboseProcessing = makefileSettings.isVerboseProcessing
            remoteProcessIdleTtlInMs = makefileSettings.remoteProcessIdleTtlInMs
        }
