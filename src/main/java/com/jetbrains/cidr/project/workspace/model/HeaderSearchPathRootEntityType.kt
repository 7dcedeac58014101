/*
 * Registers the implementation and builder classes for header search path root entities. It also
 * provides a factory that sets the required url and entity source and then runs an optional init
 * block on the builder before returning it.
 */
package com.jetbrains.cidr.project.workspace.model

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.cidr.project.workspace.model.impl.HeaderSearchPathRootEntityImpl

object HeaderSearchPathRootEntityType : EntityType<HeaderSearchPathRootEntity, HeaderSearchPathRootEntityBuilder>() {
  override val entityImplClass: Class<*>
    get() = HeaderSearchPathRootEntityImpl::class.java

  override val entityImplBuilderClass: Class<*>
    get() = HeaderSearchPathRootEntityImpl.Builder::class.java

  operator fun invoke(url: VirtualFileUrl,
                      entitySource: EntitySource,
                      init: (HeaderSearchPathRootEntityBuilder.() -> Unit)? = null): HeaderSearchPathRootEntityBuilder {
    val builder = builder()
    builder.url = url
    builder.entitySource = entitySource
    // Init runs last, so it can read or overwrite the url and entitySource set above.
    init?.invoke(builder)
    return builder
  }
}
