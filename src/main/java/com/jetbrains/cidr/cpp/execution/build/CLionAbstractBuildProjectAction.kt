/*
 * Base for actions that build every module of the open project, incrementally or fully depending
 * on the constructor flag. The action is enabled only when some registered task runner accepts a
 * build task for at least one module. Running it gives the project task manager an all-modules
 * build task, together with a context made from the event's data.
 */
package com.jetbrains.cidr.cpp.execution.build

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsActions
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskManager
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.impl.ModuleBuildTaskImpl
import com.jetbrains.cidr.cpp.execution.external.build.runners.CLionExternalProjectTaskContext
import javax.swing.Icon

abstract class CLionAbstractBuildProjectAction(
    private val isIncrementalBuild: Boolean,
    @NlsActions.ActionText text: String,
    @NlsActions.ActionDescription description: String? = null,
    icon: Icon? = null
) : DumbAwareAction(text, description, icon) {
    /**
     * Enabled only when there is a project and at least one runnable module; per
     * getActionUpdateThread, this check runs on a background thread.
     */
    override fun update(e: AnActionEvent) {
        super.update(e)
        val project = e.project
        e.presentation.isEnabled = project != null && isAvailable(project)
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }

    /**
     * Creates a trial module build task for each module and asks every registered runner whether
     * it can run it, so with no modules or no runners the result is false. Example: two modules
     * and three runners mean up to six canRun calls, stopping at the first true.
     */
    fun isAvailable(project: Project): Boolean {
        val runners: List<ProjectTaskRunner> = ProjectTaskRunner.EP_NAME.extensionList
        return ModuleManager.getInstance(project).modules
            .any { module -> runners.any { it.canRun(project, ModuleBuildTaskImpl(module, isIncrementalBuild)) } }
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // Checked again because availability can differ from what the last update saw.
        if (!isAvailable(project)) return
        val dataContext = e.dataContext
        // The task context carries the event's data context to the task manager.
        val projectTask: ProjectTaskContext = CLionExternalProjectTaskContext(dataContext)
        val projectTaskManager = ProjectTaskManager.getInstance(project)
        projectTaskManager.run(projectTask, projectTaskManager.createAllModulesBuildTask(isIncrementalBuild, project))
    }
}
