package com.jetbrains.cidr.lang.modulemap.symbols

import com.jetbrains.cidr.lang.preprocessor.OCImmutableInclusionContext
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import java.util.Collections
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

open class ModuleMapSignaturePack<T : ModuleMapSignatureOwner>(items: Collection<T> = emptyList()) {
  private val items = items.toMutableList()

  @Transient
  private val lock = ReentrantReadWriteLock()

  fun isEmpty(): Boolean = getSize() == 0

  fun getSize(): Int = lock.read { items.size }

  // Unmodifiable view, not a copy: use on an empty pack or single-threaded
  val itemsUnsafe: List<T>
    get() = lock.read { Collections.unmodifiableList(items) }

  // Returns a pack item which is compatible with the passed configuration
  // Returns `null` if no compatible items found
  fun getItem(configuration: OCResolveConfiguration?): T? {
    val context = ModuleMapSymbolBuilder.createSignatureContext(configuration)
    return findItem(context)
  }

  /**
   * Returns one of following:
   * 1. an item from this pack which is compatible with the passed configuration
   *   if one exists and the pack is not empty
   * 2. the [item] parameter otherwise
   */
  fun cacheOrGet(configuration: OCResolveConfiguration?, item: T): T {
    val context = ModuleMapSymbolBuilder.createSignatureContext(configuration)
    // The read lock is released before the write lock is taken, because ReentrantReadWriteLock
    // cannot upgrade a read lock and would deadlock.
    lock.read {
      findItem(context)?.let {
        return it
      }
    }
    lock.write {
      // Checked again: another thread may have added a compatible item meanwhile
      findItem(context)?.let {
        return it
      }
      // A rejected item is still returned to the caller but is not kept.
      if (shouldCacheItem(item))
        items.add(item)
    }
    return item
  }

  protected open fun shouldCacheItem(item: T): Boolean = true

  fun add(item: T) {
    lock.write {
      items.add(item)
    }
  }

  private fun findItem(context: OCImmutableInclusionContext): T? {
    // The first compatible item in insertion order wins, so earlier additions take priority.
    // Taking the read lock here is allowed while the write lock is held.
    return lock.read { items.firstOrNull { it.signature.isCompatibleOrNull(context) } }
  }
}
