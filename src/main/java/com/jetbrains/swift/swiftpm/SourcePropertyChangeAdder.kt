package com.jetbrains.swift.swiftpm

import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerResolveConfigurationHelper

/**
 * Tells the swift package manager updater to add the file of the given property change event to the source file set.
 */
internal class SourcePropertyChangeAdder(val event: VFilePropertyChangeEvent) : (SwiftPackageManagerResolveConfigurationHelper.ModifiableModel) -> Unit {
  /**
   * Reads the file from the event when applied, so the file the event refers to at that moment is
   * the one added.
   */
  override fun invoke(config: SwiftPackageManagerResolveConfigurationHelper.ModifiableModel) = config.addSourceFile(event.file)
}
