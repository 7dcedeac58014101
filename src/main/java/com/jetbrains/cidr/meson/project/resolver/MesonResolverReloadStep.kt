/*
 * Runs meson setup for the current profile's build directory as one resolver step. When that
 * directory already has meson-private/coredata.dat, the setup is turned into a wipe or a
 * reconfigure, depending on the resolver policy. Meson is started through runMesonAsync, and its
 * output channel is streamed into the sync view and the task listener until the channel closes;
 * only then is the exit result awaited. Each failing result marks the workspace loaded, logs an
 * exit-code metric and throws, while success logs only the metric.
 */
package com.jetbrains.cidr.meson.project.resolver

import com.intellij.build.SyncViewManager
import com.intellij.build.events.impl.OutputBuildEventImpl
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.meson.MesonWorkspace
import com.jetbrains.cidr.meson.bundle.MesonBundle
import com.jetbrains.cidr.meson.fus.MesonEventsUsagesCollector.ExitCode
import com.jetbrains.cidr.meson.fus.RELOAD_EXIT_CODE
import com.jetbrains.cidr.meson.instance.MesonCommand
import com.jetbrains.cidr.meson.instance.MesonRunner
import com.jetbrains.cidr.meson.instance.runMesonAsync
import com.jetbrains.cidr.project.workspace.CidrWorkspaceManager
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import java.nio.file.Files
import java.nio.file.Path

class MesonResolverReloadStep(private val cppEnvironment: CPPEnvironment) : MesonResolverStep<Unit>(){
    override val name: String = "reload"

    override val displayName: String = MesonBundle.message("resolver.reload.step.display.name")

    override suspend fun doExecute(resolverContext: MesonResolverContext) {
        val profile = resolverContext.projectSettings.profile()
        val buildDirectory = profile.buildDir
        val setupOptions = profile.setupOptions

        var command = MesonCommand.Setup(buildDirectory, setupOptions)

        // A build directory without coredata gets a plain Setup; one with coredata gets wipe()
        // when shouldWipe is true and reconfigure() otherwise.
        if (shouldReconfigure(resolverContext.projectPath, buildDirectory)) {
            command = if (resolverContext.resolverPolicy.shouldWipe) {
                command.wipe()
            } else {
                command.reconfigure()
            }
        }

        val parameters = MesonRunner.Parameters(
            resolverContext.project,
            cppEnvironment,
            resolverContext.projectPath,
            profile.mesonExecutable,
            command
        )

        // processOutput returns only once the output channel closes, so every line has been
        // forwarded before the exit code is read.
        val result = coroutineScope {
            val (exitCode, output) = runMesonAsync(parameters)
            resolverContext.processOutput(output)
            exitCode.await()
        }

        // Results are compared in this order: missing executable, process not started, then any
        // FailureCode, with its code passed into the message.
        if (result == MesonRunner.ProcessResult.ExecutableNotFound) {
            notifyMesonFailed(resolverContext)
            RELOAD_EXIT_CODE.log(ExitCode.ExecutableNotFound)
            throw MesonNotFoundException()
        }

        if (result == MesonRunner.ProcessResult.ProcessNotStarted) {
            notifyMesonFailed(resolverContext)
            RELOAD_EXIT_CODE.log(ExitCode.ProcessNotStarted)
            throw MesonResolverException(MesonBundle.message("resolver.meson.not.started"))
        }

        if (result is MesonRunner.ProcessResult.FailureCode) {
            notifyMesonFailed(resolverContext)
            RELOAD_EXIT_CODE.log(ExitCode.Failure)
            throw MesonResolverException(MesonBundle.message("resolver.meson.failed", result.code))
        }
        // Reached only when none of the three failure cases matched.
        RELOAD_EXIT_CODE.log(ExitCode.Success)
    }

    // An existing coredata file means the build directory has already been configured.
    private fun shouldReconfigure(projectPath: Path, buildDirectory: String) =
        try {
            val mesonPrivateData = projectPath.resolve(buildDirectory)
                .resolve(MESON_PRIVATE_DIRECTORY).resolve(MESON_COREDATA_FILE)
            // On a remote host the absolute local path is rebuilt through hostMachine.getPath, so
            // the existence check runs against the remote file system.
            if (cppEnvironment.hostMachine.isRemote) {
                val remote =
                    cppEnvironment.hostMachine.getPath(mesonPrivateData.toAbsolutePath().toString())
                Files.exists(remote)
            } else {
                Files.exists(mesonPrivateData)
            }
        } catch (exception: Exception) {
            // Any error while checking counts as not configured, which leaves a plain setup.
            false
        }

    /**
     * Marks the Meson workspace as loaded in the workspace manager; each failure branch calls this
     * before throwing.
     */
    private fun notifyMesonFailed(context: MesonResolverContext) {
        val workspace = MesonWorkspace.getInstance(context.project)
        CidrWorkspaceManager.getInstance(context.project).markLoaded(workspace)
    }

    companion object {
        private const val MESON_PRIVATE_DIRECTORY = "meson-private"
        private const val MESON_COREDATA_FILE = "coredata.dat"
    }
}

/**
 * Forwards each text chunk twice: as an OutputBuildEvent under the current event's id, and to the
 * listener with a matching output type.
 */
private suspend fun MesonResolverContext.processOutput(outputChannel: ReceiveChannel<MesonRunner.ProcessResult.Output>){
    val parentId = currentEvent.id
    val viewManager = project.serviceAsync<SyncViewManager>()

    for (output in outputChannel) {
        // EOF markers carry no text and are skipped.
        if (output is MesonRunner.ProcessResult.EOF)
            continue
        // True for stdout and system output; stderr gives false, which the trace line below
        // reports as "error".
        val stream = output is MesonRunner.ProcessResult.Stdout || output is MesonRunner.ProcessResult.System
        if (output is MesonRunner.ProcessResult.TextOutput) {
            // Chunks with null text are dropped without any event.
            val text = output.text ?: continue

            viewManager.onEvent(
                taskId,
                OutputBuildEventImpl(parentId, text, stream)
            )
            // Stdout and stderr map directly; every other text output is reported as SYSTEM.
            val kind = when (output) {
                is MesonRunner.ProcessResult.Stdout -> ProcessOutputType.STDOUT
                is MesonRunner.ProcessResult.Stderr -> ProcessOutputType.STDERR
                else -> ProcessOutputType.SYSTEM
            }
            listener.onTaskOutput(taskId, text, kind)

            val log = Logger.getInstance(MesonResolverContext::class.java)
            // The trace message is built only when trace logging is enabled.
            if (log.isTraceEnabled) {
                log.trace("Meson ${if (stream) "output" else "error"}: $output")
            }
        }
    }
}
