/*
 * Adapts the shared InitializationWaiter to the compilation-database workspace. Readiness is read
 * from the project's isCompDBWorkspaceInitialized, and notification comes from
 * workspace-initialized events on the project message bus, which invoke the supplied callback.
 */
package com.jetbrains.cidr.cpp.compdb.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.compdb.CompDBWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceListener
import com.jetbrains.cidr.project.workspace.ParameterizedCidrWorkspaceListener
import com.jetbrains.cidr.util.InitializationWaiter

internal class CompDBWorkspaceInitializationWaiter(block: () -> Unit, project: Project) : InitializationWaiter(block, project) {
  override val isInitialized: Boolean get() = project.isCompDBWorkspaceInitialized

  override fun subscribeToInitialization(project: Project, parentDisposable: Disposable, callBack: () -> Unit) {
    // The connection is bound to parentDisposable, so disposing it ends the subscription.
    project.messageBus
      .connect(parentDisposable)
      .subscribe(CidrWorkspaceListener.TOPIC, object : ParameterizedCidrWorkspaceListener<CompDBWorkspace>(CompDBWorkspace::class.java) {
        override fun initializedT(workspace: CompDBWorkspace) {
          callBack()
        }
      })
  }
}
