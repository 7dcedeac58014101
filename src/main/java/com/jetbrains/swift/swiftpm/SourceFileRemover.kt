package com.jetbrains.swift.swiftpm

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerResolveConfigurationHelper

/**
 * Tells the swift package manager updater to remove the given file from the source file set.
 */
internal class SourceFileRemover(val file: VirtualFile) : (SwiftPackageManagerResolveConfigurationHelper.ModifiableModel) -> Unit {
  /**
   * Applied to the modifiable model the updater passes in; the removal acts on that model rather
   * than on the file itself.
   */
  override fun invoke(config: SwiftPackageManagerResolveConfigurationHelper.ModifiableModel) = config.removeSourceFile(file)
}
