/*
 * Moves a module whose entity source is an .iml file source, either directly or wrapped in a dummy
 * source, to an imported source. If the project reports an external system id, the new source is
 * an external-system imported source. Otherwise it is an OC imported source. The module and its
 * custom iml data both get the new source, and external-system options are attached when they are
 * missing.
 */
package com.jetbrains.cidr.project.workspace.model

import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.jps.JpsFileEntitySource
import com.intellij.platform.workspace.jps.JpsImportedEntitySource
import com.intellij.platform.workspace.jps.entities.ExternalSystemModuleOptionsEntity
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.customImlData
import com.intellij.platform.workspace.jps.entities.exModuleOptions
import com.intellij.platform.workspace.jps.entities.modifyModuleCustomImlDataEntity
import com.intellij.platform.workspace.jps.entities.modifyModuleEntity
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.jetbrains.cidr.project.workspace.externalSystemIdOrNull

fun migrateCidrModuleEntitySource(storage: MutableEntityStorage, moduleEntity: ModuleEntity, project: Project) {
  val oldModuleSource = moduleEntity.entitySource

  // Only modules backed by an .iml file source (directly or wrapped in a dummy source) are migrated
  val source = when (oldModuleSource) {
    is JpsFileEntitySource -> oldModuleSource
    is OCEntityDummyModuleSource -> oldModuleSource.internalSource
    else -> return
  }

  val externalSystemId: String? = project.externalSystemIdOrNull
  // In both branches the new source wraps the same file source, so the underlying .iml file source
  // is kept.
  val newModuleSource = if (externalSystemId != null) {
    JpsImportedEntitySource(source, externalSystemId, true)
  }
  else {
    OCImportedModuleEntitySource(source)
  }
  // Returning early makes repeated calls write nothing once the source matches and, when there is
  // an external system, options already exist.
  if (moduleEntity.entitySource == newModuleSource &&
      (externalSystemId == null || moduleEntity.exModuleOptions != null)) {
    return
  }

  storage.modifyModuleEntity(moduleEntity) {
    entitySource = newModuleSource
  }

  // The optional custom iml data child gets the same source as its module.
  moduleEntity.customImlData?.also { customImlDataEntity ->
    storage.modifyModuleCustomImlDataEntity(customImlDataEntity) {
      entitySource = newModuleSource
    }
  }

  // Options are created with the new source, so they share it with the module.
  if (externalSystemId != null && moduleEntity.exModuleOptions == null) {
    storage.modifyModuleEntity(moduleEntity) {
      exModuleOptions = ExternalSystemModuleOptionsEntity(newModuleSource) {
        this.externalSystem = externalSystemId
      }
    }
  }
}
