/*
 * After every build, whatever its result, queues a transaction that refreshes the workspace's
 * content roots inside a write action.
 */
package com.jetbrains.swift.swiftpm

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.TransactionGuard
import com.intellij.openapi.util.Computable
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import com.jetbrains.cidr.execution.build.CidrBuildListener
import com.jetbrains.cidr.execution.build.CidrBuildResult

class WorkspaceBuildListener(private val workspace: SwiftPackageManagerWorkspace): CidrBuildListener {
  override fun afterFinished(buildEvent: CidrBuildEvent, result: CidrBuildResult) {
    TransactionGuard.submitTransaction(workspace.project, Runnable {
      ApplicationManager.getApplication().runWriteAction(Computable {
        // The project can be disposed between the end of the build and the queued transaction, so
        // the refresh is skipped then.
        if (!workspace.project.isDisposed) {
          workspace.updateContentRootsBlocking()
        }
      })
    })
  }
}
