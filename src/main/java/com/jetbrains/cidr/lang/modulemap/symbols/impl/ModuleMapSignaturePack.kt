/*
 * Keeps a lock-guarded list of signature owners and returns the first one whose signature is
 * compatible with the inclusion context built from a resolve configuration. cacheOrGet stores a
 * new item only when no compatible one exists, and subclasses can refuse storage through
 * shouldCacheItem.
 */
package com.jetbrains.cidr.lang.modulemap.symbols.impl

import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSignatureOwner
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbolBuilder
import com.jetbrains.cidr.lang.preprocessor.OCImmutableInclusionContext
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

open class ModuleMapSignaturePack<T : ModuleMapSignatureOwner>(
    items: Collection<T> = emptyList()
) {
    private val items = items.toMutableList()
    @Transient
    private val lock = ReentrantReadWriteLock()

    val isEmpty: Boolean
        get() = size == 0

    val size: Int
        get() = lock.read { items.size }

    /**
     * Returns the backing list itself without taking the lock, unlike size and getItem.
     */
    val itemsUnsafe: MutableList<T>
        get() = items

    fun getItem(configuration: OCResolveConfiguration?): T? {
        val context = ModuleMapSymbolBuilder.createSignatureContext(configuration)
        return findItem(context)
    }

    private fun findItem(context: OCImmutableInclusionContext): T? {
        lock.read {
            return items.firstOrNull { it.signature.isCompatibleOrNull(context) }
        }
    }

    /**
     * A read lock cannot be upgraded, so the first check releases it before the write lock is
     * taken; findItem inside the write block then reacquires the read lock reentrantly. Returns
     * any compatible cached item, otherwise the given item whether or not it was stored.
     */
    fun cacheOrGet(configuration: OCResolveConfiguration?, item: T): T {
        val context = ModuleMapSymbolBuilder.createSignatureContext(configuration)

        val cached = findItem(context)
        if (cached != null) return cached

        var result: T? = null
        lock.write {
            // another thread may have cached a compatible item meanwhile
            result = findItem(context)
            if (result == null && shouldCacheItem(item)) {
                items.add(item)
            }
        }

        return result ?: item
    }

    protected open fun shouldCacheItem(item: T): Boolean = true

    fun add(item: T) {
        lock.write { items.add(item) }
    }
}
