package com.jetbrains.swift.codeinsight.resolve

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.xcode.model.PBXTarget
import com.jetbrains.cidr.xcode.model.XcodeMetaData

/** Makes the Swift source module of an Xcode target's resolve configuration. */
object AppcodeSourceModuleProducer {
  @JvmStatic
  fun createSourceModule(configuration: OCResolveConfiguration, target: PBXTarget): SwiftModule =
    AppCodeSwiftSourceModule(configuration, target)
}

/**
 * The Swift sources of an Xcode target as one module, named by the target's product module name
 * (the target's name when it has none), seeing the Objective-C headers of its bridging header.
 */
private class AppCodeSwiftSourceModule(private val configuration: OCResolveConfiguration,
                                       private val target: PBXTarget) : AppCodeSwiftModule() {
  override fun getName(): String = XcodeMetaData.getBuildSettings(configuration)?.productModuleName ?: target.name.orEmpty()

  override fun getFiles(): List<VirtualFile> = target.sourceFiles.filter { it.extension == "swift" }

  override fun isSourceModule(): Boolean = true

  override fun getConfiguration(): OCResolveConfiguration = configuration

  override fun getBridgingHeaders(): List<VirtualFile> =
    XcodeMetaData.getBuildSettings(configuration)?.swiftBridgingHeaders.orEmpty()
}
