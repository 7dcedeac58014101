/*
 * Gives Kotlin entry points for editing a stored settings entity and for creating a new builder.
 * @file:JvmName fixes the name of the Java class that holds these functions.
 */
@file:JvmName("OCCompilerSettingsEntityModifications")

package com.jetbrains.cidr.lang.workspace.model

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage

fun MutableEntityStorage.modifyOCCompilerSettingsEntity(
    entity: OCCompilerSettingsEntity,
    modification: OCCompilerSettingsEntityBuilder.() -> Unit
): OCCompilerSettingsEntity {
    // Hands off to the storage's generic modifyEntity, passing the builder interface class, and
    // returns its result.
    return modifyEntity(OCCompilerSettingsEntityBuilder::class.java, entity, modification)
}

@JvmOverloads
@JvmName("createOCCompilerSettingsEntity")
fun createOCCompilerSettingsEntity(
    clientKey: String,
    settingsId: String,
    entitySource: EntitySource,
    init: (OCCompilerSettingsEntityBuilder.() -> Unit)? = null
): OCCompilerSettingsEntityBuilder {
    return OCCompilerSettingsEntityType(clientKey, settingsId, entitySource, init)
}
