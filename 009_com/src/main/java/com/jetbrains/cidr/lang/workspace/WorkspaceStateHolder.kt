/*
 * Holds one workspace's data, its resolve configurations and its file pointers as a single
 * immutable unit. newStateWith takes a private, unmodifiable copy of the given configuration list.
 * dump writes the workspace data first, then each configuration's data in list order.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.util.containers.ContainerUtil

internal class WorkspaceStateHolder private constructor(

  val workspaceData: WorkspaceData,

  val configurations: List<OCResolveConfigurationImpl>,

  val filePointers: OCWorkspaceFilePointers
) {
  fun dump(out: Appendable) {
    workspaceData.dump(out)
    configurations.forEach { it.data.dump(out) }
  }

  companion object {

    internal fun newStateWith(
      unmodifiableData: WorkspaceData,
      unmodifiableConfigurations: List<OCResolveConfigurationImpl>,
      filePointers: OCWorkspaceFilePointers
    ): WorkspaceStateHolder {
      return WorkspaceStateHolder(
        unmodifiableData,
        ContainerUtil.unmodifiableOrEmptyList(unmodifiableConfigurations.toList()),
        filePointers
      )
    }

    fun createNewEmptyState() =
      WorkspaceStateHolder(WorkspaceData(0),
                                                                     emptyList(),
                           OCWorkspaceFilePointers())
  }
}
