/*
 * This publishes generationStarted on the project message bus, and does nothing once the project
 * is disposed.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

private class GenerationStartedNotifier(private val workspace: CMakeWorkspace) : () -> Unit {
  override fun invoke() {
    if (workspace.project.isDisposed) return
    workspace.project.messageBus.syncPublisher(CMakeWorkspaceListener.TOPIC).generationStarted()
  }
}
