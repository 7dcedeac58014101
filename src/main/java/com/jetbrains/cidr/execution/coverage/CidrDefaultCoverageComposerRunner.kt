/*
 * Wraps a native run configuration with coverage collection. Before launch it deletes old coverage
 * data and lets the applicable composer adjust the command line. After launch it either hands the
 * process to the platform coverage helper or, once the process ends, processes the gathered data
 * under a background progress task. The two phases share state only through the CLEAN_FAILED flag
 * in the context's user data, so beforeProcessExecution must run first for afterProcessTerminated
 * to skip work after a failed setup. The composer, data file provider and engine are looked up
 * again on each call, and when one is absent the matching step is skipped or the data counts as
 * missing.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.coverage.CoverageDataManager
import com.intellij.coverage.CoverageHelper
import com.intellij.coverage.view.CoverageViewManager
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Key
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.withProgressText
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCRunConfiguration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class CidrDefaultCoverageComposerRunner : CidrCoverageComposerRunner() {
    /**
     * Created per runner instance, so the flag is only read back by the same instance that set it.
     */
    private val CLEAN_FAILED = Key.create<Boolean>("CLEAN_FAILED")

    override fun isApplicableFor(configuration: CidrRunConfiguration<*, *>) =
        true

    override fun beforeProcessExecution(
        configuration: OCRunConfiguration<*, out CidrBuildTarget<*>>,
        environment: CidrToolEnvironment,
        cmdLine: GeneralCommandLine,
        context: ConfigurationExtensionContext
    ) {
        // Blocks the calling thread until cleaning and setup finish, with the progress text shown
        // for the whole block.
        runBlockingCancellable {
            withProgressText(CidrCoverageBundle.message("coverage.cleaning.directory")) {
                try {
                    coroutineToIndicator {
                        deleteCoverageData(configuration, environment, it)
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown so a cancelled launch stops instead of being
                    // recorded as a failed clean.
                    if (e is CancellationException || e is ProcessCanceledException) throw e
                    logger<CidrDefaultCoverageComposerRunner>().warn("Failed to delete coverage data", e)
                    context.putUserData(CLEAN_FAILED, true)
                    // Leaving here also skips composer setup; afterProcessTerminated then sees the
                    // flag and does nothing.
                    return@withProgressText
                }

                try {
                    // External tools compose coverage themselves, so no composer setup is done;
                    // afterProcessTerminated attaches CoverageHelper for them instead.
                    if (isCoverageComposedByExternalTool(configuration)) return@withProgressText

                    onBeforeProcessExecution(configuration, environment, cmdLine, context)
                } catch (e: Exception) {
                    // Any setup exception also sets the flag, so no coverage is processed for this
                    // run, but unlike the cleaning step it is not logged.
                    context.putUserData(CLEAN_FAILED, true)
                    return@withProgressText
                }
            }
        }
    }

    override fun afterProcessTerminated(
        configuration: OCRunConfiguration<*, out CidrBuildTarget<*>>,
        handler: ProcessHandler,
        environment: CidrToolEnvironment,
        runnerSettings: RunnerSettings?,
        context: ConfigurationExtensionContext
    ) {
        // Only an explicit true stops here; a flag that was never set reads as null and processing
        // goes on.
        if (context.getUserData(CLEAN_FAILED) == true) return

        if (isCoverageComposedByExternalTool(configuration)) {
            CoverageHelper.attachToProcess(configuration, handler, runnerSettings)
        }
        else {
            // The listener does its work only when the process terminates; until then nothing is
            // read.
            handler.addProcessListener(object : ProcessAdapter() {
                override fun processTerminated(event: ProcessEvent) {
                    // The listener must run off the EDT because runBlockingCancellable below
                    // blocks this thread for the whole background task.
                    ThreadingAssertions.assertBackgroundThread()

                    val project = configuration.project
                    runBlockingCancellable {
                        withBackgroundProgress(
                            project,
                            CidrCoverageBundle.message("coverage.processing.progress")
                        ) {
                            processCoverageData(configuration, event, project, environment, context, runnerSettings)
                        }
                    }
                }
            })
        }
    }

    /**
     * Runs the composer's termination hook, checks for data, resets and prepares the suite, then
     * hands the data to CoverageDataManager, in that order.
     */
    private suspend fun processCoverageData(
        configuration: OCRunConfiguration<*, out CidrBuildTarget<*>>,
        event: ProcessEvent,
        project: Project,
        environment: CidrToolEnvironment,
        context: ConfigurationExtensionContext,
        runnerSettings: RunnerSettings?
    ) {

        try {
            // Obtain the coverage view manager on EDT before processing
            withContext(Dispatchers.EDT) {
                CoverageViewManager.getInstance(project)
            }

            // A non-zero exit only shows a warning; processing continues regardless.
            if (event.exitCode != 0) {
                CidrCoverageUtil.showBalloon(
                    CidrCoverageBundle.message("coverage.process.execution.failed"),
                    MessageType.WARNING, null, project
                )
            }

            // Runs before the existence check so the composer's hook can act on the data files
            // first.
            onProcessTerminated(configuration, environment, event, context)
            // No data file provider also counts as no data, so the error processor is told that
            // coverage was not found.
            if (!isCoverageDataExist(configuration, environment)) {
                CidrCoverageErrorProcessor.getInstance(configuration)?.onCodeCoverageNotFound(configuration, project)
                return
            }

            // The old suite is reset on the EDT before the new one is prepared, so stale results
            // are not reused.
            withContext(Dispatchers.EDT) {
                CoverageHelper.resetCoverageSuit(configuration)
            }
            CidrCoverageUtil.prepareCoverageSuite(configuration, environment, project)

            CoverageDataManager.getInstance(project).processGatheredCoverage(configuration, runnerSettings)
        } catch (e: ExecutionException) {
            // Only ExecutionException is routed to the error processor; other exceptions propagate
            // out of the progress task.
            CidrCoverageErrorProcessor.getInstance(configuration)?.onException(e, configuration, project)
        }
    }

    protected open suspend fun onBeforeProcessExecution(
        configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
        environment: CidrToolEnvironment,
        cmdLine: GeneralCommandLine,
        context: ConfigurationExtensionContext
    ) {
        getApplicableComposer(configuration)?.beforeProcessExecution(configuration, environment, cmdLine, context)
    }

    protected open suspend fun onProcessTerminated(
        configuration: OCRunConfiguration<*, out CidrBuildTarget<*>>,
        environment: CidrToolEnvironment,
        event: ProcessEvent,
        context: ConfigurationExtensionContext
    ) {
        getApplicableComposer(configuration)?.afterProcessTerminated(configuration, environment, event, context)
    }

    protected open fun isCoverageDataExist(
        configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
        environment: CidrToolEnvironment
    ): Boolean {
        // Returns false when no composer or provider applies.
        return getCoverageDataFileProvider(configuration)?.isCoverageDataExist(configuration, environment) ?: false
    }

    protected open fun getCoverageDataFileProvider(
        configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>
    ): CidrCoverageDataFileProvider? {
        // The provider is picked by the composer's coverageRunnerId, so no composer means no
        // provider.
        return getApplicableComposer(configuration)?.let {
            CidrCoverageDataFileProvider.getInstance(configuration, it.coverageRunnerId)
        }
    }

    private fun getApplicableComposer(
        configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>
    ): CidrCoverageComposer? {
        return CidrCoverageComposer.getApplicableComposer(configuration)
    }

    protected open fun deleteCoverageData(
        configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
        environment: CidrToolEnvironment,
        indicator: ProgressIndicator
    ) {
        // Deletes nothing when no provider applies.
        getCoverageDataFileProvider(configuration)?.let {
            it.deleteCoverageData(configuration, environment)
        }
    }

    private fun isCoverageComposedByExternalTool(
        configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>
    ): Boolean {
        // Returns false when no engine applies, so the composer path is used.
        return CidrCoverageEngine.getApplicableEngine(configuration)?.isCoverageComposedByExternalTool ?: false
    }
}
