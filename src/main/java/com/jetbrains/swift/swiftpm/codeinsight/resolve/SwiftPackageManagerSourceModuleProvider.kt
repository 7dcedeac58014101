/*
 * Builds the Swift module for a Swift Package Manager resolve configuration, choosing the kind of
 * module from the target that the configuration maps to. createModule reads the workspace state
 * and turns the configuration's unique id into a target id. It then tries, in order, a manifest
 * module, a system target backed by a module map, a C target backed by a module map or header, and
 * finally an ordinary source module. A missing state, target id, build target, manifest file, SDK
 * or architecture makes it return null instead of a module.
 */
package com.jetbrains.swift.swiftpm.codeinsight.resolve

import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManager
import com.intellij.openapi.vfs.VfsUtil
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.codeinsight.resolve.SwiftModule
import com.jetbrains.swift.codeinsight.resolve.SwiftModuleManager
import com.jetbrains.swift.codeinsight.resolve.SwiftSourceModuleProvider
import com.jetbrains.swift.module.SwiftOCResolveConfigurationSdkInfoExtractor
import com.jetbrains.swift.swiftpm.SwiftPackageManagerLog
import com.jetbrains.swift.swiftpm.SwiftPackageManagerTargetId
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.codeinsight.resolve.c.SwiftCHeaderConverter
import com.jetbrains.swift.swiftpm.codeinsight.resolve.c.SwiftPackageManagerCTargetModule
import com.jetbrains.swift.swiftpm.codeinsight.resolve.manifest.SwiftPackageManagerManifestModule
import com.jetbrains.swift.swiftpm.codeinsight.resolve.modulemap.SwiftPackageManagerModuleMapModulesCollector
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerResolveConfigurationHelper
import java.io.File

class SwiftPackageManagerSourceModuleProvider : SwiftSourceModuleProvider {

  /**
   * Only configurations that belong to a loaded Swift package project are accepted; createModule
   * still checks the workspace state on its own.
   */
  override fun isAvailable(configuration: OCResolveConfiguration): Boolean {
    val project = configuration.project

    val workspace = SwiftPackageManagerWorkspace.getInstance(project)
    return workspace.hasSwiftPackageProject() && workspace.isSwiftPackageConfiguration(configuration)
  }

  override fun createModule(configuration: OCResolveConfiguration): SwiftModule? {
    val project = configuration.project

    val workspace = SwiftPackageManagerWorkspace.getInstance(project)
    // Without workspace state no targets are known, so no module can be built.
    val state = workspace.state ?: return null
    val uniqueId = configuration.uniqueId
    val targetId = SwiftPackageManagerResolveConfigurationHelper.targetId(uniqueId)
    if (targetId == null) {
      SwiftPackageManagerLog.LOG.debug("Target not found for configuration $uniqueId")
      return null
    }

    val moduleName = targetId.targetName

    // Manifest targets are handled first and need nothing from the state's target table.
    if (targetId.isManifest) {
      return SwiftPackageManagerManifestModule(configuration)
    }

    // A system target can only yield a module-map module; if its source root has no
    // module.modulemap, the method returns null instead of falling through to the C or source
    // paths.
    if (state.systemTargetsIds.contains(targetId)) {
      val systemTargetModule = getSystemTargetModule(state, configuration, targetId)
      if (systemTargetModule != null) {
        return systemTargetModule
      } else {
        SwiftPackageManagerLog.LOG.warn("Module map not found for system module $moduleName")
        return null
      }
    }

    // Any target whose name has a C module map or header in the state is served as a C module
    // before the build target lookup; a null result falls through to the source path.
    val cTargetModule = getCTargetModule(state, configuration, moduleName)
    if (cTargetModule != null) {
      return cTargetModule
    }

    val buildTarget = state.targets[targetId]
    if (buildTarget == null) {
      SwiftPackageManagerLog.LOG.warn("Build target not found for module $moduleName")
      return null
    }

    // The manifest path is looked up in the virtual file system with a refresh, so a file written
    // to disk after the last scan can still be found.
    val manifest = buildTarget.manifest.let { VfsUtil.findFileByIoFile(it, true) }
    if (manifest == null) {
      SwiftPackageManagerLog.LOG.warn("Manifest not found for module $moduleName")
      // request a refresh of all external projects
      val instance = ExternalProjectsManager.getInstance(configuration.project)
      // Marking every external project dirty asks for a re-import, which may bring the manifest
      // back later; this call still returns null.
      instance.externalProjectsWatcher.markDirtyAllExternalProjects()
      return null
    }

    val sdk = SwiftOCResolveConfigurationSdkInfoExtractor.getSdk(configuration)
    val arch = SwiftOCResolveConfigurationSdkInfoExtractor.getArchitecture(configuration)
    // A source module needs both an SDK and an architecture from the configuration, so either one
    // missing gives no module.
    if (sdk == null || arch == null) {
      return null
    } else {
      return SwiftPackageManagerSourceModule(configuration, targetId, buildTarget.targetInfo, manifest, sdk, arch)
    }
  }

  /**
   * Looks only for a file named module.modulemap directly inside the target's source root.
   */
  private fun getSystemTargetModule(
    state: SwiftPackageManagerWorkspace.State,
    configuration: OCResolveConfiguration,
    targetId: SwiftPackageManagerTargetId
  ): SwiftModule? {
    val root = state.getSourceRoot(targetId)
    val moduleMap = File(root, "module.modulemap")
    if (moduleMap.exists()) {
      val moduleMapModulesCollector = SwiftPackageManagerModuleMapModulesCollector()
      @Suppress("SSBasedInspection")
      return moduleMapModulesCollector.getModuleMapModule(configuration, targetId.moduleName, moduleMap)
    }
    return null
  }

  /**
   * A module map takes precedence over a header for the same module name. A header is converted
   * through SourceKit into Swift interface text, and a failed conversion returns null without
   * trying anything else.
   */
  private fun getCTargetModule(
    state: SwiftPackageManagerWorkspace.State,
    configuration: OCResolveConfiguration,
    moduleName: String,
  ): SwiftModule? {
    val moduleMap = state.cTargetsModuleMaps[moduleName]
    if (moduleMap != null && moduleMap.exists()) {
      val moduleMapModulesCollector = SwiftPackageManagerModuleMapModulesCollector()
      @Suppress("SSBasedInspection")
      return moduleMapModulesCollector.getModuleMapModule(configuration, moduleName, moduleMap)
    }

    val cHeader = state.cTargetsHeaders[moduleName]
    if (cHeader != null && cHeader.exists()) {
      val module = SwiftModuleManager.getInstance(configuration.project).createModuleInfo(configuration, moduleName)
      val convertedHeader = SwiftCHeaderConverter.readSwiftHeader(cHeader, module) ?: return null
      return SwiftPackageManagerCTargetModule(module, configuration, convertedHeader)
    }
    return null
  }
}
