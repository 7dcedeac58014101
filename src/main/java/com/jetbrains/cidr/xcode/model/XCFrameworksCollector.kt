/*
 * Collects XCFramework bundles for each resolve configuration of Xcode project metadata, in two
 * phases. The first phase runs inside one read action. For each configuration with a target, it
 * adds the bundles linked in the frameworks build phase to a per-configuration set, and records
 * two groups of raw path strings: CocoaPods script input paths and framework search roots. The
 * second phase, resolvePaths, runs outside the read action. It looks those paths up on the local
 * disk with a refresh and adds any bundles found to the same sets. Configurations that end up with
 * no frameworks are dropped from the returned map.
 */
package com.jetbrains.cidr.xcode.model

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.jetbrains.cidr.lang.OCLog
import com.jetbrains.cidr.xcode.frameworks.XCFramework
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsResolver
import java.io.IOException
import java.nio.file.Files

object XCFrameworksCollector {
  @JvmStatic
  fun collectXCFrameworks(metadata: XcodeMetaData): Map<XCResolveConfiguration, List<XCFramework>> {
    // Allowed only on the dispatch thread or with no read access held, because resolvePaths
    // refreshes the local file system after the read action has ended.
    OCLog.LOG.assertTrue(ApplicationManager.getApplication().isDispatchThread || !ApplicationManager.getApplication().isReadAccessAllowed,
                         "This must not be run under read action because it may cause a deadlock")

    // accumulator map for XCFramework by configurations, it's filled from different sources
    val result: MutableMap<XCResolveConfiguration, MutableSet<XCFramework>> = HashMap()
    // temp storage for framework paths collected from cocoa pods related targets, obtained under read action, need to filter by local fs
    val xcFrameworkPathsMap: MutableMap<XCResolveConfiguration, Set<String>> = HashMap()
    // temp storage for framework search paths, obtained under read action, need to scan the contents by using local fs
    val xcFrameworkSearchRootsMap: MutableMap<XCResolveConfiguration, Set<String>> = HashMap()

    // The collection is returned from the read action so that resolvePaths walks the same
    // configurations without reading the metadata again.
    val configurations: Collection<XCResolveConfiguration> = ReadAction.compute<Collection<XCResolveConfiguration>, RuntimeException> {
      val resolveConfigurations: Collection<XCResolveConfiguration> = metadata.xcResolveConfigurations
      for (xcResolveConfiguration in resolveConfigurations) {
        val xcBuildConfiguration = xcResolveConfiguration.buildConfiguration
        // A configuration without a target gets no entry in any of the three maps, so resolvePaths
        // skips it through the result lookup before it calls getValue.
        val target = xcBuildConfiguration.target ?: continue
        // LinkedHashSet removes bundles found by more than one source and keeps insertion order:
        // direct references first, then CocoaPods paths, then search-root matches.
        val xcFrameworks = result.computeIfAbsent(xcResolveConfiguration) { LinkedHashSet() }
        collectXCFrameworksDirectReferenced(target, xcFrameworks)
        // collect different statically referenced paths as early as possible
        xcFrameworkPathsMap[xcResolveConfiguration] = collectXCFrameworksCocoaPods(metadata, xcResolveConfiguration, target)
        // collect different framework search paths
        xcFrameworkSearchRootsMap[xcResolveConfiguration] = getXCFrameworkSearchRoots(xcResolveConfiguration)
      }
      resolveConfigurations
    }

    resolvePaths(configurations, result, xcFrameworkPathsMap, xcFrameworkSearchRootsMap)

    // If a configuration's target yielded nothing, its empty set is filtered out here, so callers
    // see only configurations with at least one framework.
    return result.asSequence()
      .filter { !it.value.isEmpty() }
      .associate { it.key to it.value.toList() }
  }
  private fun collectXCFrameworksDirectReferenced(target: PBXTarget, xcFrameworks: MutableSet<XCFramework>) {
    // A build file whose findFile returns null is skipped, and so is a file that
    // XCFramework.create rejects.
    target.getBuildPhase(PBXBuildPhase.Type.FRAMEWORKS)?.files?.asSequence()?.mapNotNull { it.findFile() }?.forEach {
      XCFramework.create(it)?.let { xcFramework ->
        xcFrameworks.add(xcFramework)
      }
    }
  }

  private fun collectXCFrameworksCocoaPods(metadata: XcodeMetaData,
                                           configuration: XCResolveConfiguration,
                                           target: PBXTarget): Set<String> {
    val xcFrameworkPaths: MutableSet<String> = HashSet()
    // collect input xcframework paths from scripts from the current target
    collectXCFrameworksFromScriptInputList(target, configuration.buildSettings, xcFrameworkPaths)
    // collect input xcframework paths from the dependencies of the corresponding Pods-<TargetName> target
    metadata.findTargets("Pods-" + target.name, PBXTarget::class.java).firstOrNull()?.let { pods ->
      pods.dependencies.mapNotNull { it.resolveTarget() }.forEach {
        collectXCFrameworksFromScriptInputList(it, configuration.buildSettings, xcFrameworkPaths)
      }
    }
    return xcFrameworkPaths
  }

  /**
   * The lines of each input file list are read, and lines with the xcframework extension are
   * resolved through the build settings. Because the sequence is lazy, paths already added stay in
   * place when an IOException stops the remaining lists.
   */
  private fun collectXCFrameworksFromScriptInputList(target: PBXTarget, resolver: BuildSettingsResolver, xcFrameworkPaths: MutableCollection<String>) {
    try {
      target.getBuildPhases(PBXBuildPhase.Type.SHELL_SCRIPT).asSequence()
        .map { it as PBXShellScriptBuildPhase }
        .map { it.getInputFilesList(resolver) }
        .flatMap { it.asSequence() }
        .map { Files.readAllLines(it.toPath()) }
        .flatMap { it.asSequence() }
        .filter { path: String -> FileUtil.extensionEquals(path, "xcframework") }
        .forEach { path: String -> xcFrameworkPaths.add(resolver.resolvePath(path)) }
    }
    catch (e: IOException) {
      OCLog.LOG.warn("Failed to read input file data", e)
    }
  }

  /**
   * Only entries flagged as framework search paths are kept, as unresolved strings.
   */
  private fun getXCFrameworkSearchRoots(configuration: XCResolveConfiguration): Set<String> =
    XcodeMetaData.getConfigurationFrameworkSearchPaths(configuration)
    .asSequence()
    .filter { it.isFrameworksSearchPath }
    .map { it.path } // raw path
    .toSet()


  private fun resolvePaths(configurations: Collection<XCResolveConfiguration>,
                           result: MutableMap<XCResolveConfiguration, MutableSet<XCFramework>>,
                           xcFrameworkPathsMap: Map<XCResolveConfiguration, Set<String>>,
                           xcFrameworkSearchRootsMap: Map<XCResolveConfiguration, Set<String>>) {
    for (configuration in configurations) {
      val frameworks = result[configuration] ?: continue
      // A path with no file on disk is dropped by the null result of refreshAndFindFileByPath.
      xcFrameworkPathsMap.getValue(configuration).asSequence()
        .mapNotNull { StandardFileSystems.local().refreshAndFindFileByPath(it) }
        .forEach { file: VirtualFile ->
          XCFramework.create(file)?.let {
            frameworks.add(it)
          }
        }

      xcFrameworkSearchRootsMap.getValue(configuration).asSequence()
        .mapNotNull { StandardFileSystems.local().refreshAndFindFileByPath(it) }
        .forEach { searchPathRoot: VirtualFile ->
          VfsUtilCore.visitChildrenRecursively(searchPathRoot, object : VirtualFileVisitor<Any?>() {
            // Returning false when a bundle is recognized stops descent into that bundle.
            // Returning true keeps the scan going through other directories.
            override fun visitFile(file: VirtualFile): Boolean =
              XCFramework.create(file)?.let { xcFramework ->
                frameworks.add(xcFramework)
                // stop visiting children
                false
              } ?: true
          })
        }
    }
  }

}
