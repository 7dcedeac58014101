/*
 * Builds a module entity with the given name and adds it to a mutable workspace storage whenever
 * the object is called as a function. The entity's source records where its .iml file belongs,
 * which is derived from the project's config location.
 */
package com.jetbrains.cidr.workspaceModelBridge

import com.intellij.openapi.module.ModuleTypeManager
import com.intellij.platform.workspace.jps.JpsProjectConfigLocation
import com.intellij.platform.workspace.jps.JpsProjectFileEntitySource
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleSourceDependency
import com.intellij.platform.workspace.jps.entities.ModuleTypeId
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.workspaceModel.ide.getJpsProjectConfigLocation

/**
 * Implements (MutableEntityStorage) -> Unit, so the storage changes only when a caller invokes it
 * with a builder.
 */
internal class ModuleEntityAdder(private val synchronizer: OCWorkspaceModelRootsSynchronizer, private val moduleName: String) : (MutableEntityStorage) -> Unit {
    override fun invoke(builder: MutableEntityStorage) {
        // Throws a NullPointerException if the project has no JPS config location.
        val configLocation = synchronizer.project.getJpsProjectConfigLocation()!!
        // The .iml file goes into the .idea directory or next to the .ipr file
        val imlFileDir = when (configLocation) {
            is JpsProjectConfigLocation.DirectoryBased -> configLocation.projectDir.append(".idea")
            is JpsProjectConfigLocation.FileBased -> configLocation.iprFileParent
        }!!
        // The new module's only dependency is its own sources.
        val newEntity = ModuleEntity.create(moduleName, listOf(ModuleSourceDependency), OCImportedModuleEntitySource(JpsProjectFileEntitySource.FileInDirectory(imlFileDir, configLocation))) {
            type = ModuleTypeId(ModuleTypeManager.getInstance().defaultModuleType.id)
        }

        builder.addEntity(newEntity)
    }
}
