/*
 * Supplies source modules only for configurations mapped to an Xcode target. createModule relies
 * on isAvailable having returned true, since it asserts that the target is non-null.
 */
package com.jetbrains.swift.codeinsight.resolve

import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.xcode.model.XcodeMetaData

internal class AppCodeSwiftSourceModuleProvider : SwiftSourceModuleProvider {

  override fun isAvailable(configuration: OCResolveConfiguration): Boolean {
    return XcodeMetaData.getTargetFor(configuration) != null
  }

  override fun createModule(configuration: OCResolveConfiguration): SwiftModule {
    val target = XcodeMetaData.getTargetFor(configuration)!!
    return AppcodeSourceModuleProducer.createSourceModule(configuration, target)
  }
}
