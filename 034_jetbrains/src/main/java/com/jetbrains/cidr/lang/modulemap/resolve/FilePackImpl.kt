/*
 * Stores module map entries and picks the one that applies to a given resolve configuration. `add`
 * sorts entries by signature kind into three places: a single global slot, one slot per bundled
 * platform, and an ordered list of all other entries. `getItem` asks the global and bundled slots
 * first and falls back to the list. A read-write lock guards all three containers.
 */
package com.jetbrains.cidr.lang.modulemap.resolve

import com.jetbrains.cidr.lang.modulemap.ModuleMapUtil
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapBundledSignature
import com.jetbrains.cidr.lang.modulemap.symbols.impl.ModuleMapGlobalSignature
import com.jetbrains.cidr.lang.modulemap.symbols.impl.getBundledItem
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class FilePackImpl : FilePack {

  private var globalItem: ModuleAndSignature? = null
  private val bundledItems = LinkedHashMap<ModuleMapPlatformType, ModuleAndSignature>()
  private val projectItems: MutableList<ModuleAndSignature> = ArrayList()
  private val lock = ReentrantReadWriteLock()

  override fun getItem(configuration: OCResolveConfiguration?): ModuleAndSignature? {
    lock.read {
      // When the bundled lookup yields a result, its wrapped value is returned and project entries
      // are never scanned.
      getBundledItem(globalItem, bundledItems, configuration)?.let { return it.get() }
    }

    // The context is built outside the lock, and a null configuration gives a null context.
    val context = configuration?.let { ModuleMapUtil.createSignatureContext(it) }
    lock.read {
      // The first compatible entry wins, so the order of `add` calls decides between several
      // matches.
      return projectItems.firstOrNull { it.signature.isCompatibleOrNull(context) }
    }
  }

  override fun add(item: ModuleAndSignature) {
    lock.write {
      when (val signature = item.signature) {
        is ModuleMapGlobalSignature -> {
          globalItem = item
        }
        is ModuleMapBundledSignature -> bundledItems[signature.platform] = item
        else -> projectItems.add(item)
      }
    }
  }
}
