/*
 * Adapts the shared Swift module manager to Xcode-backed projects. It resolves dotted module names
 * to submodules from the module map cache, and falls back to Objective-C frameworks when a library
 * module has no files. It also computes toolchain module and apinotes paths from the Xcode version
 * and base SDK. Cached modules are dropped when workspace compiler settings or resolve
 * configurations change, and SDK info follows the Xcode build settings tracker.
 */
package com.jetbrains.swift.codeinsight.resolve

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.io.FileFilters
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Processor
import com.jetbrains.apple.sdk.ArchitectureValue
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager
import com.jetbrains.cidr.lang.modulemap.serialization.ModuleMapCacheBuildingSession
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.OCWorkspaceListener
import com.jetbrains.cidr.lang.workspace.headerRoots.AppleFramework
import com.jetbrains.cidr.lang.workspace.headerRoots.RealFramework
import com.jetbrains.cidr.xcode.XcodeBase
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import com.jetbrains.cidr.xcode.model.XcodeProjectTrackers
import com.jetbrains.swift.bridging.SwiftBridgingUtil
import com.jetbrains.swift.codeinsight.resolve.module.ModuleInfo
import com.jetbrains.swift.codeinsight.resolve.module.SdkInfo
import com.jetbrains.swift.sourcekitd.SourceKitServiceManager
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import java.io.File

class AppCodeSwiftModuleManager(project: Project) : SwiftModuleManagerBase(project) {

  init {
    project.messageBus.connect().subscribe(OCWorkspaceListener.TOPIC, object : OCWorkspaceListener {
      override fun workspaceChanged(event: OCWorkspaceListener.OCWorkspaceEvent) {
        // Only these two kinds of change invalidate cached modules; other workspace events leave
        // the cache intact.
        if (event.compilerSettingsChanged() || event.resolveConfigurationsChanged()) {
          invalidateModuleCache()
        }
      }
    })
  }

  override fun createSdkInfoModificationTracker(project: Project): ModificationTracker {
    return XcodeProjectTrackers.getInstance(project).buildSettingsTracker
  }

  override fun createModule(configuration: OCResolveConfiguration, moduleName: String, forceModuleReadingIfUnknown: Boolean): SwiftModule? {
    // For "Foo.Bar", firstComponent is 3 and the top-level name is "Foo". The full dotted name is
    // looked up in the module map cache only if Foo resolves to a source module.
    val firstComponent = moduleName.indexOf('.')
    if (firstComponent >= 0) {
      val topLevelName = moduleName.substring(0, firstComponent)
      val topLevel = getModule(configuration, topLevelName, forceModuleReadingIfUnknown)
      if (topLevel != null && topLevel.isSourceModule) {
        val topLevelConfig = topLevel.configuration
        if (topLevelConfig !== configuration) {
          // Let's try to find another source module in a different configuration
          return getModule(topLevelConfig, moduleName, forceModuleReadingIfUnknown)
        }
        val cacheForConfiguration = ModuleMapManager.getInstance(myProject).cacheFor(configuration)
        val subModule = cacheForConfiguration.findModule(moduleName)
        if (subModule != null) {
          return AppCodeSwiftSubSourceModule(configuration, topLevel, subModule)
        }
      }
    }

    // Reached for names without a dot, for top-level modules that are not source modules, and when
    // the module map has no such submodule.
    return super.createModule(configuration, moduleName, forceModuleReadingIfUnknown)
  }

  override fun readLibraryModule(configuration: OCResolveConfiguration, moduleName: String): SwiftModule? {
    val result = super.readLibraryModule(configuration, moduleName)
    // A library module that was read but has no files counts as unresolved, so an Objective-C
    // framework of the same name is tried. If there is none, the empty result is still returned
    // rather than null.
    if (result != null && result.files.isNotEmpty()) {
      return result
    }
    return tryObjcFramework(configuration, moduleName) ?: result
  }

  private fun tryObjcFramework(configuration: OCResolveConfiguration, frameworkName: String): SwiftModule? {
    val config = XcodeMetaData.getInstance(myProject)
    // The first configuration framework whose name equals the requested module name is wrapped as
    // an Objective-C framework module.
    config.getConfigurationFrameworks(configuration)
        .find { (it as RealFramework).name == frameworkName }
        ?.let { framework ->
          return SwiftObjcFrameworkModule(framework as AppleFramework, configuration)
        }
    return null
  }

  override fun getProductModuleName(configuration: OCResolveConfiguration): String? {
    if (SwiftPackageManagerWorkspace.getInstance(configuration.project).isSwiftPackageConfiguration(configuration)) {
      return configuration.displayName
    }
    @Suppress("UnstableApiUsage")
    return SwiftBridgingUtil.getProductModuleName(configuration)
  }


  /**
   * Runs inside a read action. The list stays empty if the project is disposed or the Xcode
   * metadata is not yet initialized.
   */
  override fun getModulesToBuildSymbols(): List<Pair<OCResolveConfiguration, List<String>>> {
    val result = ArrayList<Pair<OCResolveConfiguration, List<String>>>()
    runReadAction {
      if (!myProject.isDisposed) {
        val metaData = XcodeMetaData.getInstance(myProject)
        if (metaData.isInitialized) {
          val configurations = HashSet<SdkInfo>()
          val workspace = OCWorkspace.getInstance(myProject)
          for (configuration in workspace.configurations) {
            // Configurations without build settings are skipped. Those without a base SDK are
            // always included. Those with one are included only as the first configuration seen
            // for their SdkInfo, and are skipped if no SdkInfo can be computed.
            val buildSettings = XcodeMetaData.getBuildSettings(configuration) ?: continue
            val sdk = buildSettings.baseSdk
            if (sdk != null) {
              val sdkInfo = getSdkInfo(configuration)
              if (sdkInfo == null || !configurations.add(sdkInfo)) {
                continue
              }
            }
            result.add(com.intellij.openapi.util.Pair.create<OCResolveConfiguration, List<String>>(configuration, getAvailableSwiftModuleNames(configuration)))
          }
        }
      }
    }
    return result
  }

  /**
   * Collects names from .swiftmodule entries in the toolchain modules path and in the SDK's
   * usr/lib/swift, then adds SDK framework names. Returns an empty list if neither directory
   * yields a .swiftmodule, even when frameworks exist.
   */
  fun getAvailableSwiftModuleNames(configuration: OCResolveConfiguration): List<String> {
    val buildSettings = XcodeMetaData.getBuildSettings(configuration) ?: return emptyList()
    val sdk = buildSettings.baseSdk ?: return emptyList()
    val modulesPaths = arrayOf(getSwiftToolchainModulesPath(configuration), sdk.getSubFile("usr/lib/swift"))
    val files = ArrayList<File>()
    for (path in modulesPaths) {
      if (path != null) {
        val paths = path.listFiles(FileFilters.withExtension("swiftmodule"))
        if (paths != null) {
          files.addAll(paths)
        }
      }
    }
    if (files.isEmpty()) return emptyList()

    // A set removes duplicates, so a Foundation.swiftmodule present in both directories appears
    // once.
    val initialModules = files.asSequence()
      .map { FileUtilRt.getNameWithoutExtension(it.name) }
      .toMutableSet()

    sdk.processFrameworkFiles(Processor<VirtualFile> {
      initialModules.add(it.nameWithoutExtension)
      true
    })
    // While a module map cache is being built, every module that the cache knows for this
    // configuration is added too, by its qualified name.
    if (ModuleMapCacheBuildingSession.isModuleMapBuildingSession()) {
      initialModules.addAll(getAllReachableSwiftModuleNames(configuration))
    }
    return initialModules.toList()
  }

  private fun getAllReachableSwiftModuleNames(configuration: OCResolveConfiguration): List<String> {
    val project = configuration.project
    return ModuleMapManager.getInstance(project)
      .cacheFor(configuration)
      .modules.getModules()
      .map { it.qualifiedName }
  }

  /**
   * Before Xcode 11 the result is <toolchain lib>/swift/<platform>/<arch>. The architecture chosen
   * has the most bits, with ties broken by the greater id, and with no architectures the platform
   * directory itself is returned. From Xcode 11 on the result is <toolchain
   * lib>/swift/<platform>/prebuilt-modules.
   */
  fun getSwiftToolchainModulesPath(configuration: OCResolveConfiguration): File? {
    val buildSettings = XcodeMetaData.getBuildSettings(configuration) ?: return null
    val sdk = buildSettings.baseSdk ?: return null

    val toolchainLibPath = SourceKitServiceManager.getInstance().toolchainLibPath
    val modulesPath = File(toolchainLibPath, "swift/" + sdk.platform.type.platformName)

    if (XcodeBase.getVersion().lessThan(11)) {
      buildSettings.productArchitectures.maxWithOrNull(compareBy<ArchitectureValue> { it.bits }.thenBy { it.id })?.let {
        return File(modulesPath, it.id)
      }
      return modulesPath
    }

    // Xcode 11 and later use the same path for all platforms
    return File(modulesPath, "prebuilt-modules")
  }

  /**
   * Before Xcode 11 this is the modules path itself. From 11 it is swift/<platform>/apinotes, next
   * to prebuilt-modules. From 11.1 it is one level higher, at swift/apinotes. It is null whenever
   * the modules path is null.
   */
  fun getSwiftToolchainApinotesPath(configuration: OCResolveConfiguration): File? {
    return getSwiftToolchainModulesPath(configuration)?.let {
      val version = XcodeBase.getVersion()
      if (version.lessThan(11)) return it

      var parent = it.parentFile
      if (version.isOrGreaterThan(11, 1)) {
        parent = parent.parentFile
      }
      return File(parent, "apinotes")
    }
  }

  /**
   * Build settings may be missing, in which case all three target triple parts are passed as null.
   */
  override fun createModuleInfo(configuration: OCResolveConfiguration, moduleName: String): ModuleInfo {
    val buildSettings = XcodeMetaData.getBuildSettings(configuration)
    val sdkInfo = getSdkInfo(configuration)
    return ModuleInfo(moduleName, sdkInfo,
                      buildSettings?.llvmTargetTripleVendor,
                      buildSettings?.llvmTargetTripleOsVersion,
                      buildSettings?.llvmTargetTripleSuffix)
  }

}
