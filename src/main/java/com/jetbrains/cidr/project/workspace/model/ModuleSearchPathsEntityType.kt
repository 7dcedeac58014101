/*
 * Registers the implementation and builder classes for module search paths entities. It also
 * provides a factory that sets the required module id and entity source and then runs an optional
 * init block on the builder before returning it.
 */
package com.jetbrains.cidr.project.workspace.model

import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.jetbrains.cidr.project.workspace.model.impl.ModuleSearchPathsEntityImpl

object ModuleSearchPathsEntityType : EntityType<ModuleSearchPathsEntity, ModuleSearchPathsEntityBuilder>() {
  override val entityImplClass: Class<*>
    get() = ModuleSearchPathsEntityImpl::class.java

  override val entityImplBuilderClass: Class<*>
    get() = ModuleSearchPathsEntityImpl.Builder::class.java

  operator fun invoke(moduleId: ModuleId,
                      entitySource: EntitySource,
                      init: (ModuleSearchPathsEntityBuilder.() -> Unit)? = null): ModuleSearchPathsEntityBuilder {
    val builder = builder()
    builder.moduleId = moduleId
    builder.entitySource = entitySource
    // Init runs last, so it can read or overwrite the moduleId and entitySource set above.
    init?.invoke(builder)
    return builder
  }
}
