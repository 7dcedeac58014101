/*
 * Bundles one workspace's data, its resolve configurations and its file pointers; dump writes the
 * workspace data followed by each configuration's data in list order.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.util.containers.ContainerUtil

class WorkspaceStateHolder private constructor(
  val workspaceData: WorkspaceData,
  val configurations: List<OCResolveConfigurationImpl>,
  val filePointers: OCWorkspaceFilePointers
) {
  fun dump(out: Appendable) {
    workspaceData.dump(out)
    configurations.forEach {
      it.data.dump(out)
    }
  }

  companion object {
    internal fun newStateWith(
      unmodifiableData: WorkspaceData,
      unmodifiableConfigurations: List<OCResolveConfigurationImpl>,
      filePointers: OCWorkspaceFilePointers
    ): WorkspaceStateHolder {
      // The list is copied before wrapping, so later changes to the caller's list do not reach the
      // holder.
      val list = ContainerUtil.unmodifiableOrEmptyList(unmodifiableConfigurations.toList())
      return WorkspaceStateHolder(unmodifiableData, list, filePointers)
    }

    fun createNewEmptyState():WorkspaceStateHolder = WorkspaceStateHolder(WorkspaceData(0), emptyList(), OCWorkspaceFilePointers())
  }
}
