/*
 * Collects code coverage around the run of a CIDR configuration. Before the process starts, it
 * deletes old coverage data and, unless an external tool composes coverage, lets the applicable
 * composer adjust the command line. After the process ends, it either hands the process to
 * CoverageHelper or runs a cancellable background task that follows a fixed order: the composer
 * post-processes the run, the data file provider confirms results exist, the suite is reset on the
 * UI thread and the gathered coverage is processed. The composer and provider are looked up again
 * from the configuration on every call.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.coverage.CoverageDataManager
import com.intellij.coverage.CoverageHelper
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

/**
 * When the process terminates, default implementation of the coverage runner does the following:
 * 1. Executes selected coverage composer.
 * 2. Processes gathered coverage data to set it for the coverage view.
 */
open class CidrDefaultCoverageComposerRunner : CidrCoverageComposerRunner() {
    /**
     * Accepts every configuration; subclasses may override this to narrow it.
     */
    override fun isApplicableFor(configuration: CidrRunConfiguration<*, *>): Boolean = true

    override fun beforeProcessExecution(
        configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
        environment: CidrToolEnvironment,
        cmdLine: GeneralCommandLine,
        context: ConfigurationExtensionContext
    ) {
        // Old data is deleted before the external-tool check, so it is removed on both paths and
        // cannot be mistaken for output of this run.
        deleteCoverageData(configuration)
        if (isCoverageComposedByExternalTool(configuration)) {
            return
        }
        onBeforeProcessExecution(configuration, environment, cmdLine, context)
    }

    override fun afterProcessTerminated(
        configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
        handler: ProcessHandler,
        environment: CidrToolEnvironment,
        runnerSettings: RunnerSettings?,
        context: ConfigurationExtensionContext
    ) {
        if (isCoverageComposedByExternalTool(configuration)) {
            // On the external-tool path no composer runs; CoverageHelper takes over the process
            // directly.
            CoverageHelper.attachToProcess(configuration, handler, runnerSettings)
        }
        else {
            // The composer work is only registered here and runs once the process has terminated.
            handler.addProcessListener(object : ProcessAdapter() {
                override fun processTerminated(event: ProcessEvent) {
                    val project = configuration.project
                    val title = CidrCoverageBundle.message("coverage.processing.progress")
                    // The third argument makes the task cancellable, and its indicator is passed
                    // on to the composer.
                    val task = object : Task.Backgroundable(project, title, true) {
                        override fun run(indicator: ProgressIndicator) {
                            processCoverageData(
                                configuration, event, project, environment, context, indicator, runnerSettings
                            )
                        }
                    }

                    ProgressManager.getInstance().run(task)
                }
            })
        }
    }

    private fun processCoverageData(
        configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
        event: ProcessEvent,
        project: Project,
        environment: CidrToolEnvironment,
        context: ConfigurationExtensionContext,
        indicator: ProgressIndicator,
        runnerSettings: RunnerSettings?
    ) {
        try {
            // Clears the currently shown suite on the UI thread; invokeAndWait blocks this
            // background thread until that is done.
            ApplicationManager.getApplication().invokeAndWait { CoverageDataManager.getInstance(project).chooseSuitesBundle(null) }
            // A non-zero exit code only raises a warning balloon, and processing continues, so any
            // data the failed run left is still shown.
            if (event.exitCode != 0) {
                CidrCoverageUtil.showBalloon(
                    CidrCoverageBundle.message("coverage.process.execution.failed"), MessageType.WARNING, null, project
                )
            }
            onProcessTerminated(configuration, environment, event, context, indicator)
            // With no composer there is no provider, so this check is false and the error
            // processor reports missing coverage.
            if (!isCoverageDataExist(configuration)) {
                CidrCoverageErrorProcessor.getInstance(configuration)?.onCodeCoverageNotFound(configuration, project)
                return
            }
            // Coverage suite is reset on the UI thread.
            ApplicationManager.getApplication().invokeAndWait { CoverageHelper.resetCoverageSuit(configuration) }
            // The environment is stored before processGatheredCoverage, which runs after it in
            // this method.
            CidrCoverageUtil.setEnvironment(configuration, environment)
            CoverageDataManager.getInstance(project).processGatheredCoverage(configuration, runnerSettings)
        }
        catch (e: ExecutionException) {
            // Only ExecutionException is routed to the error processor; other exceptions leave the
            // background task unhandled here.
            CidrCoverageErrorProcessor.getInstance(configuration)?.onException(e, configuration, project)
        }
    }

    protected open fun onBeforeProcessExecution(
        configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
        environment: CidrToolEnvironment,
        cmdLine: GeneralCommandLine,
        context: ConfigurationExtensionContext
    ) {
        getApplicableComposer(configuration)?.beforeProcessExecution(configuration, environment, cmdLine, context)
    }

    protected open fun onProcessTerminated(
        configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>,
        environment: CidrToolEnvironment,
        event: ProcessEvent,
        context: ConfigurationExtensionContext,
        indicator: ProgressIndicator
    ) {
        getApplicableComposer(configuration)?.afterProcessTerminated(configuration, environment, event, context, indicator)
    }

    protected open fun isCoverageDataExist(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>): Boolean {
        // Comparing to true maps a missing provider to false instead of null.
        return getCoverageDataFileProvider(configuration)?.isCoverageDataExist(configuration) == true
    }

    protected open fun getCoverageDataFileProvider(
        configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>
    ): CidrCoverageDataFileProvider? {
        // When no composer applies, this returns null, so deleteCoverageData does nothing and
        // isCoverageDataExist returns false.
        return getApplicableComposer(configuration)?.let {
            CidrCoverageDataFileProvider.getInstance(configuration, it.coverageRunnerId)
        }
    }

    protected fun getApplicableComposer(
        configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>
    ): CidrCoverageComposer? {
        return CidrCoverageComposer.getApplicableComposer(configuration)
    }

    protected open fun deleteCoverageData(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>) {
        getCoverageDataFileProvider(configuration)?.deleteCoverageData(configuration)
    }

    private fun isCoverageComposedByExternalTool(configuration: CidrRunConfiguration<*, out CidrBuildTarget<*>>): Boolean {
        // When no engine applies, this falls back to false, which selects the composer path in
        // both hooks.
        return CidrCoverageEngine.getApplicableEngine(configuration)?.isCoverageComposedByExternalTool() ?: false
    }

}
