/*
 * Mutable builder for the settings entity, used inside creation and modification lambdas. It
 * exposes the same fields as vars, plus the entity source.
 */
package com.jetbrains.cidr.lang.workspace.model

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity

@GeneratedCodeApiVersion(3)
interface OCCompilerSettingsEntityBuilder : WorkspaceEntity.Builder<OCCompilerSettingsEntity> {
    override var entitySource: EntitySource
    /**
     * The entity type's invoke sets this field, settingsId and the source before it runs any init
     * lambda.
     */
    var clientKey: String
    var settingsId: String
    var compiler: OCCompilerValue?
    var switches: OCSwitchesValue?
    var defines: OCDefinesValue?
    var features: OCFeaturesValue?
    var headerSearchPaths: OCHeaderSearchPathsValue?
    var embedSearchPaths: OCPathsValue?
    var moduleSearchPaths: OCPathsValue?
    var implicitIncludes: OCImplicitIncludesValue?
    var mappedIncludes: OCMappedIncludesValue?
}
