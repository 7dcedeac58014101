/*
 * Keeps the C++ workspace's resolve configurations in step with single-file C++ run configurations
 * by reacting to run manager events. Added and changed configurations become
 * AddResolveConfigurationsTask jobs. Removing a configuration drops its build target from
 * CppFileBuildTargetsService, then deletes the matching resolve configuration from the workspace
 * model. All work runs one task at a time on a single BackgroundTaskQueue. Additions and removals
 * go through runTask, which waits for workspace initialization, while changes are queued directly.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.BackgroundTaskQueue
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.runWhenOrIfOCWorkspaceIsInitialized
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer

class CppFileRunConfigurationListener(val project: Project): RunManagerListener {

    /**
     * Queue shared by [runConfigurationChanged] and [runTask], so their tasks run one at a time.
     */
    private val singleThreadProcessor = BackgroundTaskQueue(project, CLionRunFileBundle.message("cpp.file.compiler.information.collector"))

    /**
     * Rebuilds data for every configuration of this type, not only the changed one, and queues it
     * straight away without the initialization wait in runTask.
     */
    override fun runConfigurationChanged(settings: RunnerAndConfigurationSettings, existingId: String?) {
        val runManager = RunManager.getInstance(settings.configuration.project)
        val configurations = runManager.getConfigurationsList(CppFileRunConfigurationType())

        val configuration = settings.configuration
        if (configuration is CppFileRunConfiguration) {
            // The cast expects every configuration listed under CppFileRunConfigurationType to be
            // a CppFileRunConfiguration.
            val list = configurations.map { (it as CppFileRunConfiguration).createConfigurationData() }
            singleThreadProcessor.run(AddResolveConfigurationsTask(configuration.project, list, true))
        }
    }

    override fun runConfigurationAdded(settings: RunnerAndConfigurationSettings) {
        settings.configuration.let {
            if (it is CppFileRunConfiguration) {
                val runConfiguration = it
                val project = runConfiguration.project
                val data = runConfiguration.createConfigurationData()
                runTask(AddResolveConfigurationsTask(project, listOf(data)))
            }
        }
    }

    override fun runConfigurationRemoved(settings: RunnerAndConfigurationSettings) {
        settings.configuration.let {
            if (it is CppFileRunConfiguration) {
                val runConfiguration = it
                // The target is looked up before it is removed from the service, so the background
                // task below can still read its id.
                val target = project.service<CppFileBuildTargetsService>().getTargetFor(runConfiguration)
                runConfiguration.project.service<CppFileBuildTargetsService>().targets.remove(target)
                runTask(object: Task.Backgroundable(runConfiguration.project, CLionRunFileBundle.message("progress.title.removing.compiler.information")) {

                    override fun run(indicator: ProgressIndicator) {
                        val ws = OCWorkspace.getInstance(runConfiguration.project)
                        val workspaceModel = ws.getModifiableModel(MODEL_KEY)
                        val configurationById: OCResolveConfiguration.ModifiableModel? = workspaceModel.getConfigurationById(target.id)
                        if (configurationById != null) {
                            workspaceModel.removeConfiguration(configurationById)
                            // preCommit runs on the background thread, while commit and the
                            // content-root update run under a write action on the UI thread. If no
                            // configuration has the target's id, nothing is committed.
                            workspaceModel.preCommit()
                            invokeAndWaitIfNeeded {
                                runWriteAction {
                                    workspaceModel.commit()
                                    project.service<CppFileWorkspace>().updateContentRootsBlocking()
                                }
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Hands the queueing to runWhenOrIfOCWorkspaceIsInitialized with the CppFileWorkspace service,
     * so the task enters the queue only as that call allows.
     */
    private fun runTask(task: Task.Backgroundable) {
        val solution = project.service<CppFileWorkspace>()
        project.runWhenOrIfOCWorkspaceIsInitialized(solution) {
            singleThreadProcessor.run(task)
        }
    }

    companion object {
        /**
         * Key for the modifiable workspace model requested when a resolve configuration is
         * removed.
         */
        const val MODEL_KEY = "SINGLE_FILE"
    }
}
