package com.jetbrains.swift.swiftpm.codeinsight.resolve

import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.apple.sdk.AppleSdkBase
import com.jetbrains.apple.sdk.ArchitectureValue
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.codeinsight.resolve.SwiftModule
import com.jetbrains.swift.swiftpm.SwiftPackageManagerTargetId
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest

/**
 * The Swift sources of one target of a Swift package as a module, named by the target's module
 * name and built for the configuration's SDK and architecture: the .swift files under the target's
 * source root.
 */
class SwiftPackageManagerSourceModule(private val configuration: OCResolveConfiguration,
                                      val targetId: SwiftPackageManagerTargetId,
                                      val targetInfo: SwiftPackageManifest.Target,
                                      val manifest: VirtualFile,
                                      val sdk: AppleSdkBase,
                                      val architecture: ArchitectureValue) : SwiftModule {
  override fun getName(): String = targetId.moduleName

  override fun getFiles(): List<VirtualFile> {
    val root = SwiftPackageManagerWorkspace.getInstance(configuration.project).state?.getSourceRoot(targetId) ?: return emptyList()
    val rootFile = VfsUtil.findFileByIoFile(root, true) ?: return emptyList()
    val files = mutableListOf<VirtualFile>()
    VfsUtilCore.processFilesRecursively(rootFile) { if (!it.isDirectory && it.extension == "swift") files.add(it); true }
    return files
  }

  override fun isSourceModule(): Boolean = true

  override fun getConfiguration(): OCResolveConfiguration = configuration
}
