/*
 * Singleton entity type that binds the settings interfaces to their implementation and builder
 * classes. It also assembles new builders: the key fields and the source are set first, then the
 * optional init lambda runs on the builder.
 */
package com.jetbrains.cidr.lang.workspace.model

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.jetbrains.cidr.lang.workspace.model.impl.OCCompilerSettingsEntityImpl

object OCCompilerSettingsEntityType : EntityType<OCCompilerSettingsEntity, OCCompilerSettingsEntityBuilder>() {
    override val entityImplClass: Class<*> get() = OCCompilerSettingsEntityImpl::class.java
    override val entityImplBuilderClass: Class<*> get() = OCCompilerSettingsEntityImpl.Builder::class.java
    operator fun invoke(
        clientKey: String,
        settingsId: String,
        entitySource: EntitySource,
        init: (OCCompilerSettingsEntityBuilder.() -> Unit)? = null
    ): OCCompilerSettingsEntityBuilder {
        val builder = builder()
        builder.clientKey = clientKey
        builder.settingsId = settingsId
        builder.entitySource = entitySource
        // Runs after the required fields are set, so init can read or overwrite them. A null init
        // leaves only those three set.
        init?.invoke(builder)
        return builder
    }
}
