/*
 * Stores module-and-signature items by signature kind behind a read-write lock: one global item,
 * one per Apple platform, and an ordered list of the rest. add puts each item into its group.
 * getItem asks getUniversalItem for a global or platform match before it scans the remaining items
 * for a compatible signature.
 */
package com.jetbrains.cidr.lang.modulemap.symbols.impl

import com.jetbrains.cidr.lang.modulemap.resolve.AppCodeModuleMapApplePlatformType
import com.jetbrains.cidr.lang.modulemap.resolve.FilePack
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleAndSignature
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbolBuilder
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapUniversalSignature
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class XcodeFilePack : FilePack {

  private var globalItem: ModuleAndSignature? = null
  private val universalItems = LinkedHashMap<AppCodeModuleMapApplePlatformType, ModuleAndSignature>()
  private val otherItems = mutableListOf<ModuleAndSignature>()

  private val lock = ReentrantReadWriteLock()

  override fun getItem(configuration: OCResolveConfiguration?): ModuleAndSignature? {
    lock.read {
      getUniversalItem(globalItem, universalItems, configuration)?.let { return it.get() }
    }
    // The signature context is built outside the lock. add may run between the two read sections,
    // so the universal lookup is repeated before otherItems is scanned.
    val context = ModuleMapSymbolBuilder.createSignatureContext(configuration)
    return lock.read {
      getUniversalItem(globalItem, universalItems, configuration)?.let { return it.get() }
      otherItems.firstOrNull { it.signature.isCompatibleOrNull(context) }
    }
  }

  /**
   * A later global or same-platform item replaces the earlier one. Other items are appended, so
   * getItem returns the earliest compatible one.
   */
  fun add(item: ModuleAndSignature) {
    lock.write {
      when (val signature = item.signature) {
        is ModuleMapGlobalSignature -> globalItem = item
        is ModuleMapUniversalSignature -> universalItems[signature.platform] = item
        else -> otherItems.add(item)
      }
    }
  }

}
