/*
 * Decides whether and how a Swift module's content is read. Modules whose names start with
 * "Python." are skipped under a non-default Xcode toolchain. In unit-test mode only Swift and
 * allowed modules are read. Workspace modules, which have no sdkInfo, are read in CUSTOM mode. SDK
 * modules are read in SDK mode first, then again in SDK plus CUSTOM mode when that returns null or
 * empty content.
 */
package com.jetbrains.swift.codeinsight.resolve.module

import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.cidr.lang.modulemap.AllowedModules
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.xcode.Xcode
import com.jetbrains.swift.SwiftSourceKitCompileArgumentsCollector.ModuleReadOption
import java.util.EnumSet

open class AppCodeSwiftModuleReader : SwiftModuleReaderImpl() {

  override fun doReadModule(configuration: OCResolveConfiguration, moduleInfo: ModuleInfo): SwiftModuleContent? {
    val moduleName = moduleInfo.name
    if (moduleName.startsWith("Python.")) {
      val toolchain = Xcode.getSwiftToolchain()
      // A null toolchain counts as default, so reading continues.
      if (toolchain != null && !toolchain.isXcodeDefault) {
        return null
      }
    }

    val application = ApplicationManager.getApplication()
    // Keeps unit tests from reading arbitrary modules: only "Swift" and names in AllowedModules
    // pass.
    if (application.isUnitTestMode &&
        moduleName != "Swift" &&
        !AllowedModules.allowedModules.contains(moduleName)) {
      return null
    }

    return if (moduleInfo.sdkInfo == null) {
      // Workspace module.
      val options = EnumSet.of(ModuleReadOption.CUSTOM)
      invokeReadingAndWait(configuration, moduleInfo, options)?.asCustom()
    }
    else {
      // Module from SDK; falls back to custom reading when the SDK content is empty.
      val options = EnumSet.of(ModuleReadOption.SDK)
      val sdkModuleContent = invokeReadingAndWait(configuration, moduleInfo, options)

      // Empty content is judged against the module info, not just the text.
      if (sdkModuleContent != null && !SwiftEmptyModules.isEmptyContent(moduleInfo, sdkModuleContent)) {
        sdkModuleContent
      }
      else {
        val customOptions = EnumSet.of(ModuleReadOption.SDK, ModuleReadOption.CUSTOM)
        invokeReadingAndWait(configuration, moduleInfo, customOptions)?.asCustom()
      }
    }
  }

  private fun SwiftModuleContent.asCustom(): SwiftModuleContent {
    // Every CUSTOM-mode result passes through here, rebuilt with the same text and groups and the
    // third constructor argument set to true.
    return SwiftModuleContentImpl(this.text, this.groups, true)
  }
}
