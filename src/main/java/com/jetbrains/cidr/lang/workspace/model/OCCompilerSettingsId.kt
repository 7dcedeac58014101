/*
 * Symbolic ID pairing client key and settings id. Its presentable name joins them with a slash,
 * e.g. "a/b".
 */
package com.jetbrains.cidr.lang.workspace.model

import com.intellij.platform.workspace.storage.SymbolicEntityId

data class OCCompilerSettingsId(
    val clientKey: String,
    val settingsId: String
) : SymbolicEntityId<OCCompilerSettingsEntity> {

    override val presentableName: String
        get() = "$clientKey/$settingsId"

}
