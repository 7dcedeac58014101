package com.jetbrains.cidr.lang.modulemap.serialization

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.modulemap.ModuleMapRoot
import com.jetbrains.cidr.lang.modulemap.ModuleMapUtil
import java.util.ArrayDeque

/**
 * Collect valid modulemap packs
 */
internal class ValidPackCollector(
  private val deserializedPacks: List<ModuleMapAssembledPack>,
  private val refToSerializedModuleMap: Map<ModuleMapReference, SerializedModuleMap>,
  private val ignoreSetupErrors: Boolean
) {
  fun collectValidPacks(): List<ModuleMapAssembledPack> {
    val dependencyMap = MultiMap<SerializedModuleMap, SerializedModuleMap>() // serialized map -> reverse deps
    val dirtyMaps = linkedSetOf<SerializedModuleMap>()
    for (pack in deserializedPacks) {
      for (serializedModuleMap in pack.data.allMaps) {
        // Bundled maps get missing dependencies tolerated even when ignoreSetupErrors is false.
        val forceIgnoreErrors = pack.isBundledModuleMap(serializedModuleMap)
        val dependencies = collectDependencies(serializedModuleMap, pack.moduleMapRoot, forceIgnoreErrors)
        if (dependencies != null) {
          for (dependency in dependencies) {
            dependencyMap.putValue(dependency, serializedModuleMap)
          }
        } else {
          // Null means an unresolved dependency; this map's own dependency edges are then never
          // recorded, which is fine because it is dirty anyway.
          dirtyMaps += serializedModuleMap
        }
      }
    }

    // Fast path returns the input list itself, not a filtered copy.
    if (dirtyMaps.isEmpty()) {
      // no invalid serialized modulemap, all the basic packs are valid
      return deserializedPacks
    }

    // now from invalid maps we go to most dependent maps, they are also invalid, it is very simple to do if we have a reverse dependency map
    val workset = ArrayDeque(dirtyMaps)
    // Worklist closure over reverse dependencies: every map that depends, directly or
    // transitively, on a dirty map becomes dirty. add() returning false stops revisiting, so
    // dependency cycles terminate.
    while (workset.isNotEmpty()) {
      val dirtyMap = workset.pop()
      val dependentRoots = dependencyMap[dirtyMap]
      for (map in dependentRoots) {
        if (dirtyMaps.add(map)) {
          workset += map
        }
      }
    }

    val dirtyPredicate: (SerializedModuleMap) -> Boolean = { map -> map in dirtyMaps }

    // we will remove dirty maps from out packs leaving only valid packs
    // and packs with empty data will be removed from result
    return deserializedPacks.mapNotNull { removeDirtyMaps(it, dirtyPredicate) }
  }

  private fun collectDependencies(
    serializedModuleMap: SerializedModuleMap,
    moduleMapRoot: ModuleMapRoot,
    forceIgnoreErrors: Boolean
  ): List<SerializedModuleMap>? {
    val result = mutableListOf<SerializedModuleMap>()

    // collect all dependencies -> serialized maps
    val dependencies = getDependencies(serializedModuleMap)
    for (dependencyRef in dependencies) {
      val dependency = refToSerializedModuleMap[dependencyRef]
      if (dependency == null) {
        if (!ignoreSetupErrors && !forceIgnoreErrors) {
          // we are not in the test and we can't ignore missing dependencies -> return null and exclude the current project root
          if (ModuleMapLog.LOG.isTraceEnabled) {
            ModuleMapLog.LOG.trace("Missing dependency: $dependencyRef of root ${ModuleMapUtil.getRootText(moduleMapRoot)}")
          }
          // One unresolved reference is enough to mark the whole map dirty; later dependencies are
          // not examined.
          return null
        } else if (dependencyRef.moduleMapRootReference.uid.endsWith("include/c++/v1:false")) {
          // this root is often missing in packs, skip it without reporting
          continue
        }

        // we are in the test or have somehow ended with a root that can't be resolved by itself or by a bundled root
        // convert exception to warning
        if (ApplicationManager.getApplication().isUnitTestMode) {
          // In unit test mode the same condition is logged as an error instead of a warning.
          ModuleMapLog.LOG.error("Missing dependency: $dependencyRef of root ${ModuleMapUtil.getRootText(moduleMapRoot)}")
        } else {
          ModuleMapLog.LOG.warn("Missing dependency: $dependencyRef of root ${ModuleMapUtil.getRootText(moduleMapRoot)}")
        }
      } else {
        result += dependency
      }
    }
    // When errors are ignored, unresolved references are simply left out, so the map stays valid
    // with a partial dependency list.
    return result
  }

  private fun removeDirtyMaps(
    pack: ModuleMapAssembledPack,
    dirtyPredicate: (SerializedModuleMap) -> Boolean
  ): ModuleMapAssembledPack? {
    // A pack with no dirty maps is returned as the same instance.
    if (pack.data.allMaps.none(dirtyPredicate)) {
      // leave unchanged
      return pack
    }

    // build pack without dirty maps
    val globalMap = pack.data.globalMap
    val globalMap1 = if (globalMap != null && !dirtyPredicate(globalMap)) globalMap else null

    // Filters by the map value; the keys of surviving entries are kept as they are.
    val bundledMaps = pack.data.bundledMaps.filterNot { dirtyPredicate(it.value) }
    val projectMaps = pack.data.projectMaps.filterNot(dirtyPredicate)

    // the pack becomes empty if it only contains dirty maps
    if (globalMap1 == null && projectMaps.isEmpty() && bundledMaps.isEmpty()) {
      // Returning null drops the pack from the mapNotNull result in collectValidPacks.
      return null
    }
    // The rebuilt pack keeps the original root and hash even though its content shrank.
    return ModuleMapAssembledPack(
      data = ModuleMapAssembledPack.AssembledData.NonEmptyData(
        globalMap = globalMap1,
        bundledMaps = bundledMaps,
        projectMaps = projectMaps
      ), moduleMapRoot = pack.moduleMapRoot, pack.hash
    )
  }

  /**
   * distinct() keeps each referenced modulemap once even when several module infos depend on it.
   */
  private fun getDependencies(serializedModuleMap: SerializedModuleMap): Sequence<ModuleMapReference> =
    serializedModuleMap.moduleInfos.asSequence().flatMap {
      it.dependencies // module info -> module dependencies
    }.map {
      it.moduleMapReference // map the dependency to the proper modulemap
    }.distinct()
}
