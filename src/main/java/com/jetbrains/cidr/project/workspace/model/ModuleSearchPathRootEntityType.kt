/*
 * Registers the implementation and builder classes for module search path root entities. It also
 * provides a factory that sets the required url and entity source and then runs an optional init
 * block on the builder before returning it.
 */
package com.jetbrains.cidr.project.workspace.model

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.cidr.project.workspace.model.impl.ModuleSearchPathRootEntityImpl

object ModuleSearchPathRootEntityType : EntityType<ModuleSearchPathRootEntity, ModuleSearchPathRootEntityBuilder>() {
  override val entityImplClass: Class<*>
    get() = ModuleSearchPathRootEntityImpl::class.java

  override val entityImplBuilderClass: Class<*>
    get() = ModuleSearchPathRootEntityImpl.Builder::class.java

  operator fun invoke(url: VirtualFileUrl,
                      entitySource: EntitySource,
                      init: (ModuleSearchPathRootEntityBuilder.() -> Unit)? = null): ModuleSearchPathRootEntityBuilder {
    val builder = builder()
    builder.url = url
    builder.entitySource = entitySource
    // Init runs last, so it can read or overwrite the url and entitySource set above.
    init?.invoke(builder)
    return builder
  }
}
