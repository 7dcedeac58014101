/*
 * Loads workspaces by calling loadWorkspace on each CidrWorkspaceProvider extension in turn, once
 * the OC workspace is initialized. A failing provider is logged and the loop moves on to the next,
 * so one bad provider doesn't block the others.
 */
package com.jetbrains.cidr.project.workspace

import com.intellij.diagnostic.rethrowControlFlowException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.workspace.RunAfterOCWorkspaceIsInitialized

private val LOG = logger<CidrWorkspaceInitializationActivity>()

class CidrWorkspaceInitializationActivity : RunAfterOCWorkspaceIsInitialized {
  override suspend fun runActivitySuspend(project: Project) {
    CidrWorkspaceProvider.EP_NAME.extensionList.forEach { provider ->
      try {
        if (LOG.isTraceEnabled) {
          LOG.trace("Trying to load workspace using ${provider.javaClass.simpleName}")
        }
        provider.loadWorkspace(project)
        if (LOG.isTraceEnabled) {
          LOG.trace("Finish workspace loading using ${provider.javaClass.simpleName}")
        }
      }
      catch (e: Throwable) {
        // Runs before logging so that cancellation and other control-flow exceptions end the
        // activity instead of being reported as errors.
        rethrowControlFlowException(e)
        LOG.error(e)
      }
    }
  }
}
