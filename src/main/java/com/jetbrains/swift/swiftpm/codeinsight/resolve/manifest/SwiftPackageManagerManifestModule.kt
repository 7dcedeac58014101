package com.jetbrains.swift.swiftpm.codeinsight.resolve.manifest

import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.codeinsight.resolve.SwiftModule
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerResolveConfigurationHelper

/**
 * The manifest of a Swift package (its Package.swift) as a module of its own, the one a manifest
 * configuration resolves in; it is named after the manifest file.
 */
class SwiftPackageManagerManifestModule(private val configuration: OCResolveConfiguration) : SwiftModule {
  private val manifest: VirtualFile? by lazy {
    val packageName = SwiftPackageManagerResolveConfigurationHelper.targetId(configuration.uniqueId)?.packageName
    val file = packageName?.let { SwiftPackageManagerWorkspace.getInstance(configuration.project).state?.manifests?.get(it) }
    file?.let { VfsUtil.findFileByIoFile(it, true) }
  }

  override fun getName(): String = manifest?.nameWithoutExtension ?: "Package"

  override fun getFiles(): List<VirtualFile> = listOfNotNull(manifest)

  override fun isSourceModule(): Boolean = true

  override fun getConfiguration(): OCResolveConfiguration = configuration
}
