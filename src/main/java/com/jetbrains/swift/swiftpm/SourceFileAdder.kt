package com.jetbrains.swift.swiftpm

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerResolveConfigurationHelper

/**
 * Tells the swift package manager updater to add the given file to the source file set.
 */
internal class SourceFileAdder(val file: VirtualFile) : (SwiftPackageManagerResolveConfigurationHelper.ModifiableModel) -> Unit {
  /**
   * Only registers the file with the model; whether the file exists on disk is not checked here.
   */
  override fun invoke(config: SwiftPackageManagerResolveConfigurationHelper.ModifiableModel) = config.addSourceFile(file)
}
