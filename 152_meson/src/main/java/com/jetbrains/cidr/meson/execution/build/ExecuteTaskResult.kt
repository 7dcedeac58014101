/*
 * Runs one Meson build command for the task runner in three steps, each on its own dispatcher. The
 * process is created, started and awaited on Default, the session is finished on EDT, and the
 * build-finished event is published on IO. Errors are reported to the build session, and
 * cancellation is rethrown.
 */
package com.jetbrains.cidr.meson.execution.build

import com.intellij.execution.ExecutionException
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowId
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.execution.build.CidrBuild
import com.jetbrains.cidr.meson.instance.MesonCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

suspend fun MesonAbstractProjectTaskRunner.executeTaskResult(
    buildSession: CidrBuild.BuildContext,
    project: Project,
    command: MesonCommand,
    environment: CPPEnvironment,
    sessionId: Any
) {
    try {
        withContext(Dispatchers.Default) {
            val commandLine = createBuildTaskCommandLine(project, environment, command)
            commandLine.fireBuildCommandLineEvent(buildSession)
            val processHandler = buildSession.getHandler(commandLine)
            fireProcessStartEvent(buildSession, commandLine, processHandler)
            buildSession.logCommand(commandLine)
            processHandler.startNotify()
            // Blocks until the handler has delivered all its events, so the terminated event fires
            // only after the process output.
            processHandler.waitForAllExpectedEvents()
            fireProcessTerminatedEvent(buildSession, commandLine, processHandler)
            buildSession.setCallback { processHandler.finalExecutor }
        }
        withContext(Dispatchers.EDT) {
            // The listener is removed and the finish callback runs only if tryStart succeeds and
            // the session is not already terminated.
            if (buildSession.tryStart(sessionId) && !buildSession.isTerminated) {
                buildConfiguration.removeBuildListenerFor(buildSession)
                buildSession.onConfigToolBackendCDTFinished(sessionId)
            }
        }
        withContext(Dispatchers.IO) {
            // A disposed project gets no notification.
            if (!project.isDisposed) {
                project.messageBus.syncPublisher(BuildManagerListener.TOPIC).buildFinished(
                    project, buildSession.isAborted
                )
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that the generic Exception catch below cannot swallow coroutine
        // cancellation.
        throw e
    } catch (e: ExecutionException) {
        buildSession.error(e)
        // Unlike other exceptions, execution errors are also shown in the Messages tool window.
        ExecutionUtil.handleExecutionError(
            project, ToolWindowId.MESSAGES_WINDOW, taskName, e
        )
    } catch (e: Exception) {
        buildSession.error(e)
    }
    // Logged on success and after handled errors, but not after cancellation.
    LOG.info(
        "Finish execute task with name = $taskName, " +
                "command = $command, configuration = $buildConfiguration"
    )
}
