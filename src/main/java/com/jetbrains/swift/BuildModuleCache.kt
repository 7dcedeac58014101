/*
 * Builds the clang module-map cache and the Swift module cache for one loaded project into fixed
 * subdirectories of the target. configure switches the shared cache classes into building mode
 * without zipping, so it must run before buildCache. Module maps are built first: for each Apple
 * platform of the project, stored maps are deserialized, that platform's descriptors are built and
 * the result is serialized. The Swift module cache is then reloaded and copied out.
 */
package com.jetbrains.swift

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.CidrZipBackedCache
import com.jetbrains.cidr.lang.modulemap.resolve.AppCodeModuleMapApplePlatformType
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManagerImpl
import com.jetbrains.cidr.lang.modulemap.serialization.AppCodeCacheBuildingSerializationService
import com.jetbrains.cidr.lang.modulemap.serialization.ModuleMapCacheBuildingSession
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapCache
import com.jetbrains.cidr.lang.symbols.symtable.ModuleMapBuildingActivity
import com.jetbrains.cidr.lang.symbols.symtable.ModuleMapDescriptor
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.xcode.Xcode
import com.jetbrains.swift.codeinsight.resolve.module.SwiftCacheBuilder
import com.jetbrains.swift.codeinsight.resolve.module.SwiftModuleIOCache
import com.jetbrains.swift.codeinsight.resolve.module.SwiftModuleIOCacheImpl
import java.io.File

internal object BuildModuleCache: Task {
  override fun configure() {
    CidrZipBackedCache.buildingCache = true
    CidrZipBackedCache.usingZip = false
    ModuleMapCacheBuildingSession.setModuleMapBuildingSession(true)
  }

  override fun buildCache(targetDir: File, project: Project) {
    buildModuleMapCache(project, File(targetDir, "clang_module_maps"))
    buildSwiftModulesCache(File(targetDir, "swift_modules"), project)
  }

  private fun buildSwiftModulesCache(targetDir: File, project: Project) {
    println("building swift modules...")
    SwiftCacheBuilder.reloadModulesIfNecessary(project)

    val cache = SwiftModuleIOCache.getInstance() as SwiftModuleIOCacheImpl
    copyModulesCache(cache, targetDir, "Swift modules", project)
  }

  private fun buildModuleMapCache(project: Project, targetDir: File) {
    val moduleMapManager = ModuleMapManager.getInstance(project)
    val moduleMapCache = ModuleMapCache.getInstance(project)

    (moduleMapManager as ModuleMapManagerImpl).clearCache()
    moduleMapCache.reset()

    println("Configurations: ")
    OCWorkspace.getInstance(project).configurations.forEach { println("  $it") }

    // Output goes under a subdirectory named after the Xcode build version string.
    val destinationCacheRoot = File(targetDir, Xcode.getBuildVersionString())
    val platforms = AppCodeModuleMapApplePlatformType.getPlatformsByProjectName(project.name)
    val indicator = object : EmptyProgressIndicator() {}
    for (platform in platforms) {
      println("preparing xcode sdk module maps for platform $platform...")

      val serializationService = AppCodeCacheBuildingSerializationService(project, destinationCacheRoot, platform)
      try {
        // Existing maps for the global header search roots are loaded before building.
        val roots = moduleMapManager.globalCache.headerSearchRoots.toSet()
        serializationService.deserializeModuleMaps(indicator, roots)

        // Keeps the first of this platform's descriptors for each search root and emits it
        // followed by its asGlobal copy, so roots A, A, B give A, A', B, B'.
        val descriptors = moduleMapManager.descriptorsForInitialBuilding.asSequence()
            .filter { platform == AppCodeModuleMapApplePlatformType.getPlatform(it.configuration) }
            .distinctBy { it.headersSearchRoot }
            .flatMap { sequenceOf(it, it.asGlobal()) }
            .toList()
        ModuleMapBuildingActivity.buildModuleMaps(descriptors, project, indicator)
        serializationService.serializeModuleMaps(indicator)

        println("finished preparing xcode skd module maps for platform $platform")
      } finally {
        // The service is disposed even when building fails, and the next platform gets a fresh
        // one.
        Disposer.dispose(serializationService)
      }
    }
  }

  /**
   * Keeps the same configuration and search root, with the third constructor argument set to true.
   */
  private fun ModuleMapDescriptor.asGlobal(): ModuleMapDescriptor {
    return ModuleMapDescriptor(configuration, headersSearchRoot, true)
  }
}
