/*
 * When a simulators refresh finishes, re-evaluates execution targets for every open project inside
 * one write action, blocking the caller until it completes.
 */
package com.jetbrains.cidr.execution.simulatorSupport

import com.intellij.execution.ExecutionTargetManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.project.ProjectManager

class ExecutionTargetsUpdateOnSimulatorsRefresh : SimulatorsRegistry.RefreshListener {
  override fun refreshFinished() {
    WriteAction.runAndWait<RuntimeException> {
      for (project in ProjectManager.getInstance().openProjects) {
        ExecutionTargetManager.update(project)
      }
    }
  }
}
