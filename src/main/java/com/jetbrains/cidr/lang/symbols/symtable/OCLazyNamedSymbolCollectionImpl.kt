/*
 * Holds symbols and indexes them by name only when a named lookup first needs it. Each named
 * lookup drains the pending queue into a concurrent multimap, and later lookups find the queue
 * mostly empty. A null name bypasses the index and visits every symbol.
 */
package com.jetbrains.cidr.lang.symbols.symtable

import com.intellij.util.Processor
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.lang.symbols.OCLazyNamedSymbol
import java.util.concurrent.ConcurrentLinkedQueue

class OCLazyNamedSymbolCollectionImpl @JvmOverloads constructor(
  symbols: Collection<OCLazyNamedSymbol> = emptyList()
): OCAbstractLazyNamedSymbolCollection(symbols) {

  private val queue by lazy { ConcurrentLinkedQueue(allSymbols) }
  private val processed = MultiMap.createConcurrentSet<String, OCLazyNamedSymbol>()


  override fun process(processor: Processor<in OCLazyNamedSymbol>, name: String?): Boolean {
    if (name == null) return ContainerUtil.process(allSymbols, processor)

    // Symbols with a null name are skipped without removal and are examined again on every lookup.
    // Symbols named "<unnamed>" are removed from the queue but never indexed.
    val iterator = queue.iterator()
    while (iterator.hasNext()) {
      val symbol = iterator.next()
      val symbolName = symbol.nameOrNull ?: continue
      if (symbolName != "<unnamed>") {
        processed.putValue(symbolName, symbol)
      }
      iterator.remove()
    }

    return ContainerUtil.process(processed.get(name), processor)
  }
}
