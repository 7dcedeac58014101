/*
 * Provides the action that starts debugging a core dump. It is enabled whenever a project is open.
 * When triggered, it finds the debug executor and either creates and runs a new core dump
 * configuration, if none exist, or shows a popup to choose among the existing ones.
 */
package com.jetbrains.cidr.cpp.execution.coredump

import com.intellij.execution.ExecutorRegistry
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAware

class CidrDebugCoreDumpAction() : AnAction(), DumbAware {
    /**
     * `update` only reads the project, so it can run on a background thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.setEnabled(e.project != null)
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.getData(CommonDataKeys.PROJECT) ?: return
        // If the debug executor is not registered, the action silently does nothing.
        val executor = ExecutorRegistry.getInstance().getExecutorById(DefaultDebugExecutor.EXECUTOR_ID)
                ?: return

        val configurations = getCoreDumpRunConfigurations(project)
        // With no existing core dump configurations, the chooser popup is skipped and a new
        // configuration is created and run directly.
        if (configurations.isEmpty()) {
            createAndRunNewCoreDumpConfiguration(project, executor, e.getDataContext())
        }
        else {
            ChooseCoreDumpPopup(project, executor, e.getDataContext()).show()
        }
    }
}
