// Stand-in for the host platform's Java source root properties entity of the workspace model.
package com.intellij.java.workspace.entities

import com.intellij.platform.workspace.jps.entities.SourceRootEntity
import com.intellij.platform.workspace.storage.EntityData
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.WorkspaceEntity

interface JavaSourceRootPropertiesEntity : WorkspaceEntity {
  val generated: Boolean
  val packagePrefix: String

  interface Builder : WorkspaceEntity.Builder<JavaSourceRootPropertiesEntity> {
    var generated: Boolean
    var packagePrefix: String
  }
}

object JavaSourceRootPropertiesEntityType : EntityType<JavaSourceRootPropertiesEntity, JavaSourceRootPropertiesEntity.Builder>()

fun JavaSourceRootPropertiesEntity(generated: Boolean, packagePrefix: String, entitySource: EntitySource,
                                   init: (JavaSourceRootPropertiesEntity.Builder.() -> Unit)? = null): JavaSourceRootPropertiesEntity.Builder {
  val builder = JavaSourceRootPropertiesEntityType.builder()
  builder.generated = generated
  builder.packagePrefix = packagePrefix
  builder.entitySource = entitySource
  init?.invoke(builder)
  return builder
}

@Suppress("UNCHECKED_CAST")
val SourceRootEntity.javaSourceRoots: List<JavaSourceRootPropertiesEntity>
  get() = EntityData.get(this, "javaSourceRoots") as List<JavaSourceRootPropertiesEntity>? ?: emptyList()

@Suppress("UNCHECKED_CAST")
var SourceRootEntity.Builder.javaSourceRoots: List<JavaSourceRootPropertiesEntity.Builder>
  get() = EntityData.get(this, "javaSourceRoots") as List<JavaSourceRootPropertiesEntity.Builder>? ?: emptyList()
  set(value) = EntityData.set(this, "javaSourceRoots", value)
