/*
 * Groups one module's maps by signature kind: one global map, one map per Apple platform, and a
 * list of other maps that cacheOrGet can grow. getModuleMap tries the global or platform match
 * through getUniversalItem. If that gives no final answer, it scans otherMaps for a compatible
 * signature under the read lock.
 */
package com.jetbrains.cidr.lang.modulemap.symbols.impl

import com.intellij.util.containers.addIfNotNull
import com.jetbrains.cidr.lang.OCLog.LOG
import com.jetbrains.cidr.lang.modulemap.resolve.AppCodeModuleMapApplePlatformType
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapPack
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbolBuilder
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapUniversalSignature
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class XcodeModuleMapPack : ModuleMapPack {

  private var globalMap: ModuleMap? = null
  private lateinit var universalMaps: LinkedHashMap<AppCodeModuleMapApplePlatformType, ModuleMap>
  private lateinit var otherMaps: MutableList<ModuleMap>

  @Transient
  private val lock = ReentrantReadWriteLock()

  /**
   * Always true, because the public constructor asserts a non-empty list that includes a global
   * map; isEmpty returns false for the same reason.
   */
  override val hasModuleMaps get() = true

  fun getSize() = lock.read { sizeUnsafe() }

  override val moduleMapsUnsafe: List<ModuleMap>
    get() = lock.read {
      // The list holds the global map first, then the platform maps in insertion order, then the
      // other maps.
      ArrayList<ModuleMap>(sizeUnsafe())
        .also {
          it.addIfNotNull(globalMap)
          it.addAll(universalMaps.values)
          it.addAll(otherMaps)
        }
    }

  fun isEmpty() = false

  override fun getModuleMap(configuration: OCResolveConfiguration?): ModuleMap? {
    getUniversalItem(globalMap, universalMaps, configuration)?.let { return it.get() }
    val context = ModuleMapSymbolBuilder.createSignatureContext(configuration)
    return lock.read { otherMaps.firstOrNull { it.signature.isCompatibleOrNull(context) } }
  }

  override fun cacheOrGet(configuration: OCResolveConfiguration?, moduleMap: ModuleMap): ModuleMap {
    getModuleMap(configuration)?.let { return it }
    lock.write {
      // The lookup is repeated under the write lock because another thread may have added a match.
      // The thread holding the write lock may also take the read lock that getModuleMap uses.
      getModuleMap(configuration)?.let { return it }

      otherMaps.add(moduleMap)

      return moduleMap
    }
  }

  /**
   * Callers must hold the lock. For example, a global map, two platform maps and one other map
   * give 1 + 2 + 1 = 4.
   */
  private fun sizeUnsafe() =
    (if (globalMap != null) 1 else 0) +
    universalMaps.size +
    otherMaps.size

  companion object {
    /**
     * This instance leaves universalMaps and otherMaps unassigned, and reading a lateinit property
     * before assignment throws UninitializedPropertyAccessException.
     */
    fun createUninitialized() = XcodeModuleMapPack()
  }

  private constructor()

  constructor(packs: List<ModuleMap>) {
    LOG.assertTrue(packs.isNotEmpty())

    var globalMap: ModuleMap? = null
    val universalMaps = LinkedHashMap<AppCodeModuleMapApplePlatformType, ModuleMap>()
    val otherMaps = mutableListOf<ModuleMap>()
    for (pack in packs) {
      when (val signature = pack.signature) {
        is ModuleMapGlobalSignature -> {
          LOG.assertTrue(globalMap == null)
          globalMap = pack
        }
        is ModuleMapUniversalSignature -> {
          // If a platform repeats, the map stored last for it is kept.
          universalMaps[signature.platform] = pack
        }
        else -> {
          otherMaps.add(pack)
        }
      }
    }

    this.globalMap = globalMap
    LOG.assertTrue(this.globalMap != null)
    this.universalMaps = universalMaps
    this.otherMaps = otherMaps
  }

}
