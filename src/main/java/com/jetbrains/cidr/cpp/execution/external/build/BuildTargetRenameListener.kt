/*
 * Keeps CLion external run configurations pointing at their build targets after those targets are
 * renamed. externalTargetsChanged picks the TargetRenamed events out of a batch, defers the work
 * to the application event queue, and runs it in a write action between begin and end update
 * notifications of the project's run manager. updateRunConfigurations gathers every stored setting
 * plus the template of every registered configuration factory and keeps the external ones.
 * renameRunConfiguration then rewrites each setting whose target or executable named the old
 * target, and fires a change notification for each rewritten setting.
 */
package com.jetbrains.cidr.cpp.execution.external.build

import com.intellij.execution.RunManagerEx
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.external.run.CLionExternalRunConfiguration
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData
import com.jetbrains.cidr.execution.BuildTargetData
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.execution.ExecutableData

/*
Runs write action on the GUI thread to change existing run configurations
after external targets have changed.
 */
internal class BuildTargetRenameListener(val project: Project) : CLionExternalBuildManagerListener {
    override fun externalTargetsChanged(events: List<CLionExternalBuildManagerEvent>) {
        // Only renames are handled here; added, removed, changed and reordered events are ignored
        // by this listener.
        val renames = events.asSequence()
            .filter { it is TargetRenamed }
            .map { it as TargetRenamed }
            .toList()

        // convenience measure, avoids scheduling and running a runnable that would do nothing
        if (renames.isEmpty()) return

        ApplicationManager.getApplication().invokeLater {

            runWriteAction {
                // Checked inside the deferred block because the project can be disposed after the
                // event was published but before the queue runs this code.
                if (project.isDisposed) return@runWriteAction

                val runManager = RunManagerEx.getInstanceEx(project) as RunManagerImpl

                // The update is bracketed so the run manager sees one batch; fireEndUpdate sits in
                // finally to keep the pair balanced even if updating throws.
                runManager.fireBeginUpdate()

                try {
                    updateRunConfigurations(renames, runManager)
                } finally {
                    runManager.fireEndUpdate()
                }
            }
        }
    }

    private fun updateRunConfigurations(
        renames: List<TargetRenamed>,
        runManager: RunManagerImpl
    ) {
        val allFactories = ConfigurationType.CONFIGURATION_TYPE_EP.extensionList
            .flatMap { it.configurationFactories.toList() }

        // Templates are included, so a template that names the old target is rewritten just like
        // an ordinary configuration.
        val allSettings = runManager.allSettings + allFactories.map {
            runManager.getConfigurationTemplate(it)
        }

        val others = allSettings
            .filter { it.configuration is CLionExternalRunConfiguration }
            .map { Pair(it, it.configuration as CLionExternalRunConfiguration) }

        renames.forEach { renameRunConfiguration(it, runManager, others) }
    }

    private fun renameRunConfiguration(
        rename: TargetRenamed,
        runManager: RunManagerImpl,
        settings: List<Pair<RunnerAndConfigurationSettings, CLionExternalRunConfiguration>>
    ) {
        val helper = CLionExternalBuildConfigurationHelper(project)

        settings.asSequence()
            .filter { it.second.targetAndConfigurationData?.target == BuildTargetData(rename.from as CidrBuildTarget<*>) }
            .forEach {
                // The old configuration name is not carried over: for example, a setting on target
                // app with configuration Release, after app becomes app2, gets app2's default
                // configuration name, or null if the helper finds none.
                it.second.targetAndConfigurationData =
                    BuildTargetAndConfigurationData(
                        BuildTargetData(rename.to as CidrBuildTarget<*>),
                        helper.getDefaultConfiguration(rename.to)?.name
                    )
                runManager.fireRunConfigurationChanged(it.first)
            }


        settings.asSequence()
            .filter { it.second.executableData?.target == BuildTargetData(rename.from as CidrBuildTarget<*>) }
            .forEach {
                // A fresh ExecutableData is built from the new target alone.
                it.second.executableData = ExecutableData(BuildTargetData(rename.to as CidrBuildTarget<*>))
                runManager.fireRunConfigurationChanged(it.first)
            }
    }
}
