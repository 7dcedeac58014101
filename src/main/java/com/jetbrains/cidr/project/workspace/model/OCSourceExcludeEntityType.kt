/*
 * Creates builders for source exclusion entities and names their implementation classes. invoke
 * fills the required exclude URL and entity source on a fresh builder, then applies the optional
 * init block. addOCExcludeRoots uses this to link each new entity to the user-marked roots entity.
 */
package com.jetbrains.cidr.project.workspace.model

import com.intellij.platform.workspace.storage.EntityType
import com.jetbrains.cidr.project.workspace.model.impl.OCSourceExcludeEntityImpl

object OCSourceExcludeEntityType : EntityType<OCSourceExcludeEntity, OCSourceExcludeEntityBuilder>() {
    
    operator fun invoke(
        excludeUrl: com.intellij.platform.workspace.storage.url.VirtualFileUrl,
        entitySource: com.intellij.platform.workspace.storage.EntitySource,
        init: (OCSourceExcludeEntityBuilder.() -> Unit)? = null
    ): OCSourceExcludeEntityBuilder {
        val builder = builder()
        builder.excludeUrl = excludeUrl
        builder.entitySource = entitySource
        // A null init leaves the builder with only the two required fields set.
        init?.invoke(builder)
        return builder
    }


    override fun getEntityImplClass(): Class<*> {
        return OCSourceExcludeEntityImpl::class.java
    }

    override fun getEntityImplBuilderClass(): Class<*> {
        return OCSourceExcludeEntityImpl.Builder::class.java
    }
}
