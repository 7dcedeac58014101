/*
 * Creates builders for the user-marked roots entity and names its implementation classes. invoke
 * takes the three root lists and the entity source, which are all required. It stores each list as
 * a mutable workspace list, sets the source and then applies the optional init block.
 * getOrCreateEmptyOCUserEntity calls it with three empty lists.
 */
package com.jetbrains.cidr.project.workspace.model

import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.impl.containers.toMutableWorkspaceList
import com.jetbrains.cidr.project.workspace.model.impl.OCUserMarkedRootsEntityImpl

object OCUserMarkedRootsEntityType : EntityType<OCUserMarkedRootsEntity, OCUserMarkedRootsEntityBuilder>() {
    
    operator fun invoke(
        libraryRoots: kotlin.collections.List<com.intellij.platform.workspace.storage.url.VirtualFileUrl>,
        excludedRoots: kotlin.collections.List<com.intellij.platform.workspace.storage.url.VirtualFileUrl>,
        unexcludedRoots: kotlin.collections.List<com.intellij.platform.workspace.storage.url.VirtualFileUrl>,
        entitySource: com.intellij.platform.workspace.storage.EntitySource,
        init: (OCUserMarkedRootsEntityBuilder.() -> Unit)? = null
    ): OCUserMarkedRootsEntityBuilder {
        val builder = builder()
        // toMutableWorkspaceList turns each read-only input into the list type that the builder
        // fields are assigned from.
        builder.libraryRoots = libraryRoots.toMutableWorkspaceList()
        builder.excludedRoots = excludedRoots.toMutableWorkspaceList()
        builder.unexcludedRoots = unexcludedRoots.toMutableWorkspaceList()
        builder.entitySource = entitySource
        // init runs last, so any list or source it sets replaces the value assigned above.
        init?.invoke(builder)
        return builder
    }


    /**
     * These two overrides tell the storage which generated classes implement the entity and its
     * builder.
     */
    override fun getEntityImplClass(): Class<*> {
        return OCUserMarkedRootsEntityImpl::class.java
    }

    override fun getEntityImplBuilderClass(): Class<*> {
        return OCUserMarkedRootsEntityImpl.Builder::class.java
    }
}
