/*
 * Keeps module-and-signature items in three slots, chosen by signature kind: one global item, one
 * bundled item per platform, and an ordered list of project items. A read-write lock guards all
 * three. A lookup first tries the global and bundled slots and then falls back to the first
 * compatible project item.
 */
package com.jetbrains.cidr.lang.modulemap.resolve

import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbolBuilder
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapBundledSignature
import com.jetbrains.cidr.lang.modulemap.symbols.impl.ModuleMapGlobalSignature
import com.jetbrains.cidr.lang.modulemap.symbols.impl.getBundledItem
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Stores [ModuleAndSignature] items grouped by the kind of their signature.
 */
internal class FilePackImpl : FilePack {
    private var globalItem: ModuleAndSignature? = null
    private val bundledItems = mutableMapOf<ModuleMapPlatformType, ModuleAndSignature>()
    private val projectItems: MutableList<ModuleAndSignature> = ArrayList()

    private val lock = ReentrantReadWriteLock()

    override fun getItem(configuration: OCResolveConfiguration?): ModuleAndSignature? {
        lock.read {
            getBundledItem(globalItem, bundledItems, configuration)?.let { return it.get() }
        }

        // The signature context is built between the two read sections, so the lock is not held
        // while it is created.
        val signatureContext = configuration?.let { ModuleMapSymbolBuilder.createSignatureContext(it) }

        lock.read {
            // The first compatible match in insertion order wins. With no configuration, a null
            // context goes to the compatibility check.
            return projectItems.firstOrNull { it.signature.isCompatibleOrNull(signatureContext) }
        }
    }

    override fun add(item: ModuleAndSignature) {
        lock.write {
            // A new global item or bundled item for the same platform replaces the old one, while
            // project items pile up, duplicates included.
            when (val signature = item.signature) {
                is ModuleMapGlobalSignature -> globalItem = item
                is ModuleMapBundledSignature -> bundledItems[signature.platform] = item
                else -> projectItems.add(item)
            }
        }
    }
}
