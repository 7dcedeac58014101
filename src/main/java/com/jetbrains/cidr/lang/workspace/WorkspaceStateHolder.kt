/*
 * Bundles one workspace state: its data, resolve configurations, their snapshots and file
 * pointers, plus a SourceLookup built from the configurations and snapshots when the state is
 * created. Instances come only from the companion factories: createNewEmptyState starts an empty
 * state, and newStateWith builds one from given parts.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.util.containers.ContainerUtil

/**
 * Built only through the factories, which wrap the configuration list as unmodifiable.
 */
class WorkspaceStateHolder private constructor(
    val workspaceData: WorkspaceData,
    val configurations: List<OCResolveConfigurationImpl>,
    internal val snapshots: List<ConfigurationSnapshot>,
    val filePointers: OCWorkspaceFilePointers
) {
    /** The configurations of each source file, by file id and by URL. */
    val lookup: SourceLookup = SourceLookup(configurations, snapshots)

    /**
     * Only configurations decide emptiness; snapshots and data are not checked.
     */
    val isEmpty: Boolean
        get() = configurations.isEmpty()

    companion object {
        internal fun createNewEmptyState(owner: OCWorkspaceImpl): WorkspaceStateHolder {
            // Version 0 matches what WorkspaceData.clear resets to, and rootsFromEntities takes
            // its default, false.
            return WorkspaceStateHolder(WorkspaceData(0), emptyList(), emptyList(), OCWorkspaceFilePointers(owner))
        }

        internal fun newStateWith(
            unmodifiableData: WorkspaceData,
            unmodifiableConfigurations: List<OCResolveConfigurationImpl>,
            snapshots: List<ConfigurationSnapshot>,
            filePointers: OCWorkspaceFilePointers,
        ): WorkspaceStateHolder {
            // toList copies both lists first, so later changes to the caller's lists do not reach
            // this state.
            return WorkspaceStateHolder(
                unmodifiableData,
                ContainerUtil.unmodifiableOrEmptyList<OCResolveConfigurationImpl>(unmodifiableConfigurations.toList()),
                ContainerUtil.unmodifiableOrEmptyList<ConfigurationSnapshot>(snapshots.toList()),
                filePointers
            )
        }
    }
}
