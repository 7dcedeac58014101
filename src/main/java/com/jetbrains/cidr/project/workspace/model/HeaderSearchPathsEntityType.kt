/*
 * Registers the implementation and builder classes for header search paths entities. It also
 * provides a factory that sets the required module id and entity source and then runs an optional
 * init block on the builder before returning it.
 */
package com.jetbrains.cidr.project.workspace.model

import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.jetbrains.cidr.project.workspace.model.impl.HeaderSearchPathsEntityImpl

object HeaderSearchPathsEntityType : EntityType<HeaderSearchPathsEntity, HeaderSearchPathsEntityBuilder>() {
  override val entityImplClass: Class<*>
    get() = HeaderSearchPathsEntityImpl::class.java

  override val entityImplBuilderClass: Class<*>
    get() = HeaderSearchPathsEntityImpl.Builder::class.java

  operator fun invoke(moduleId: ModuleId,
                      entitySource: EntitySource,
                      init: (HeaderSearchPathsEntityBuilder.() -> Unit)? = null): HeaderSearchPathsEntityBuilder {
    val builder = builder()
    builder.moduleId = moduleId
    builder.entitySource = entitySource
    // Init runs last, so it can read or overwrite the moduleId and entitySource set above.
    init?.invoke(builder)
    return builder
  }
}
