/*
 * Deprecated module type kept for compatibility under the id "SwiftPackageManagerModuleType". It
 * has one shared INSTANCE, the localized SwiftPM name, an empty description and the Swift file
 * icon.
 */
package com.jetbrains.swift.swiftpm

import com.intellij.ide.util.projectWizard.EmptyModuleBuilder
import com.intellij.openapi.module.ModuleType
import icons.SwiftIcons
import javax.swing.Icon
import kotlin.jvm.JvmField

@Deprecated("Left for compatibility")
class SwiftPackageManagerModuleType : ModuleType<EmptyModuleBuilder>("SwiftPackageManagerModuleType") {
  companion object {
    @JvmField
    val INSTANCE = SwiftPackageManagerModuleType()
  }

  /**
   * The builder returns INSTANCE as its module type, so modules it creates carry this type.
   */
  override fun createModuleBuilder(): EmptyModuleBuilder = object : EmptyModuleBuilder() {
        override fun getModuleType() = INSTANCE
      }

  override fun getName() = SwiftPackageManagerBundle.message("swift.package.manager")

  override fun getDescription() = ""

  override fun getNodeIcon(isOpened: Boolean): Icon = SwiftIcons.FileType_swift
}
