/*
 * Runs an action inside a read action that first checks for cancellation and project disposal,
 * unless a setting disallows read actions here, in which case the action runs directly without
 * either check.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.CidrProjectSettings

private const val STORAGE_UPDATE = "OCWorkspace state"

@Throws(ProcessCanceledException::class)
fun <T> Project.runInNonCancellableReadAction(action: () -> T): T {
  return if (CidrProjectSettings.isReadActionInOCWorkspaceAllowed()) {
    runReadAction {
      ProgressManager.checkCanceled()
      // A disposed project is reported as cancellation, so callers handle it like any other
      // cancelled read.
      if (isDisposed) {
        throw ProcessCanceledException()
      }
      action()
    }
  } else {
    action()
  }
}
