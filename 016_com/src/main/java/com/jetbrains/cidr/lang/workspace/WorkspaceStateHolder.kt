/*
 * Bundles one workspace's data model, its resolve configurations and its file pointers into a
 * value that callers can only obtain through the factory functions. dump writes the workspace data
 * first, then each configuration's data in list order.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.util.containers.ContainerUtil

/**
 * Immutable data structure to hold the workspace state, a collection of
 * [configurations] and its model [workspaceData].
 */
class WorkspaceStateHolder private constructor(
  val workspaceData: WorkspaceData,
  val configurations: List<OCResolveConfigurationImpl>,
  val filePointers: OCWorkspaceFilePointers
) {

  fun dump(out: Appendable) {
    workspaceData.dump(out)
    configurations.forEach { it.data.dump(out) }
  }

  companion object {

    fun createNewEmptyState() = WorkspaceStateHolder(WorkspaceData(0), emptyList(), OCWorkspaceFilePointers())


    internal fun newStateWith(
      unmodifiableData: WorkspaceData,
      unmodifiableConfigurations: List<OCResolveConfigurationImpl>,
      filePointers: OCWorkspaceFilePointers
    ): WorkspaceStateHolder {
      // Copies the caller's list before wrapping it, so later changes to that list do not reach
      // this state; an empty input becomes an empty list.
      val list = ContainerUtil.unmodifiableOrEmptyList(unmodifiableConfigurations.toList())
      return WorkspaceStateHolder(
        workspaceData = unmodifiableData,
        configurations = list,
        filePointers = filePointers)
    }
  }
}
