package com.jetbrains.swift.swiftpm

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerResolveConfigurationHelper.ModifiableModel

/**
 * Updates the workspace's source directories listener applies to the resolve configuration of the
 * target a changed file belongs to.
 */
internal class FileCreatedConfigUpdate(private val file: VirtualFile) : (ModifiableModel) -> Unit {
  override fun invoke(model: ModifiableModel) = model.addSourceFile(file)
}

internal class BeforeFileDeletionConfigUpdate(private val file: VirtualFile) : (ModifiableModel) -> Unit {
  override fun invoke(model: ModifiableModel) = model.removeSourceFile(file)
}

/**
 * A renamed file is the same file under its new name; the configuration gets it under that name.
 */
internal class PropertyChangedConfigUpdate(private val event: VFilePropertyChangeEvent) : (ModifiableModel) -> Unit {
  override fun invoke(model: ModifiableModel) = model.addSourceFile(event.file)
}
