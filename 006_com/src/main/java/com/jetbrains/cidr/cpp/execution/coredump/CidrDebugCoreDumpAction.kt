/*
 * Provides the IDE action that starts a core dump debug session. update hides and disables it on
 * Windows, and also disables it when no project is open. actionPerformed finds the "Debug"
 * executor. If the project has no core dump configurations, it creates and runs a new one;
 * otherwise it shows a popup to choose one.
 */
package com.jetbrains.cidr.cpp.execution.coredump

import com.intellij.execution.ExecutorRegistry
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.SystemInfo

class CidrDebugCoreDumpAction : AnAction(), DumbAware {
    override fun update(e: AnActionEvent) {
        e.presentation.isVisible = !SystemInfo.isWindows
        e.presentation.isEnabled = e.project != null && !SystemInfo.isWindows
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.getData(CommonDataKeys.PROJECT) ?: return
        val executor = ExecutorRegistry.getInstance().getExecutorById("Debug") ?: return
        if (getCoreDumpRunConfigurations(project).isEmpty()) {
            createAndRunNewCoreDumpConfiguration(project, executor, e.dataContext)
        } else {
            ChooseCoreDumpPopup(project, executor, e.dataContext).show()
        }
    }
}
