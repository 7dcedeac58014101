package com.jetbrains.cidr.lang.workspace

import com.intellij.util.containers.ContainerUtil

/**
 * Built only through the factories, which wrap the configuration list as unmodifiable.
 */
class WorkspaceStateHolder private constructor(
    val workspaceData: WorkspaceData,
    val configurations: List<OCResolveConfigurationImpl>,
    val filePointers: OCWorkspaceFilePointers
) {

    fun dump(out: Appendable) {
        workspaceData.dump(out)
        for (configuration in configurations) {
            configuration.data.dump(out)
        }
    }

    companion object {
        fun createNewEmptyState(): WorkspaceStateHolder {
            return WorkspaceStateHolder(WorkspaceData(0), emptyList(), OCWorkspaceFilePointers())
        }

        internal fun newStateWith(
            unmodifiableData: WorkspaceData,
            unmodifiableConfigurations: List<OCResolveConfigurationImpl>,
            filePointers: OCWorkspaceFilePointers,
        ): WorkspaceStateHolder {
            return WorkspaceStateHolder(
                unmodifiableData,
                ContainerUtil.unmodifiableOrEmptyList<OCResolveConfigurationImpl>(unmodifiableConfigurations.toList()),
                filePointers
            )
        }
    }
}
