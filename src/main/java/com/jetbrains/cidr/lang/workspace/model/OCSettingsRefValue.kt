/*
 * Refers to compiler settings by id, with an optional compiler key and indexing cluster.
 */
package com.jetbrains.cidr.lang.workspace.model

data class OCSettingsRefValue(val settingsId: OCCompilerSettingsId, val compilerKey: String?, val indexingCluster: String?)
