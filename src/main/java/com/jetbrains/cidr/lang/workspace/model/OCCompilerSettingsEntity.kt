/*
 * Declares a workspace-model entity holding one set of compiler settings, keyed by a client key
 * and a settings id. All other properties are optional and are null when unset.
 */
package com.jetbrains.cidr.lang.workspace.model

import com.intellij.platform.workspace.storage.EqualsBy
import com.intellij.platform.workspace.storage.WorkspaceEntityWithSymbolicId

interface OCCompilerSettingsEntity : WorkspaceEntityWithSymbolicId {
    /**
     * Rebuilt from the two key fields on each read, so changing either field changes the entity's
     * identity.
     */
    override val symbolicId: OCCompilerSettingsId
        get() = OCCompilerSettingsId(clientKey, settingsId)

    @EqualsBy
    val clientKey: String

    @EqualsBy
    val settingsId: String

    val compiler: OCCompilerValue?
    val switches: OCSwitchesValue?
    val defines: OCDefinesValue?
    val features: OCFeaturesValue?
    val headerSearchPaths: OCHeaderSearchPathsValue?
    val embedSearchPaths: OCPathsValue?
    val moduleSearchPaths: OCPathsValue?
    val implicitIncludes: OCImplicitIncludesValue?
    val mappedIncludes: OCMappedIncludesValue?
}
