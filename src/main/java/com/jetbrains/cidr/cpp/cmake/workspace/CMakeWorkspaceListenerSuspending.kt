/*
 * Declares a deprecated suspend callback that runs after a CMake workspace reload, and a helper
 * that dispatches to every listener registered under the extension point. Dispatch is sequential:
 * each handler call finishes before the next listener is reached.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.ApiStatus

@Deprecated("Use CMakeWorkspaceListener instead")
@ApiStatus.ScheduledForRemoval
interface CMakeWorkspaceListenerSuspending {
  /**
   * Called after a workspace has finished updating its configuration.
   *
   * @param project The updated project.
   */
  suspend fun reloadingFinished(
    project: Project,
    canceled: Boolean,
  ) {}
  companion object {
    suspend fun forEachSafe(handler: suspend (CMakeWorkspaceListenerSuspending) -> Unit) {
      for (listener in EP_NAME.extensionList) {
        try {
          handler(listener)
        }
        catch (e: Throwable) {
          // Cancellation and other control-flow exceptions propagate and end the loop; any other
          // throwable is logged, and the next listener still runs.
          rethrowControlFlowException(e)
          logger<CMakeWorkspaceListenerSuspending>().error("Exception in extension $listener", e)
        }
      }
    }
    private val EP_NAME: ExtensionPointName<CMakeWorkspaceListenerSuspending> =
      ExtensionPointName.create("com.intellij.cmake.workspace.listener")
  }
}
