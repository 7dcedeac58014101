/*
 * Keeps symbols in a plain list and answers each lookup with a linear scan.
 */
package com.jetbrains.cidr.lang.symbols.symtable

import com.intellij.util.Processor
import com.jetbrains.cidr.lang.symbols.OCLazyNamedSymbol

class OCSimpleLazyNamedSymbolCollection : OCAbstractLazyNamedSymbolCollection(emptyList()) {
  override fun process(processor: Processor<in OCLazyNamedSymbol>, name: String?): Boolean = process(processor, name, null)

  /**
   * Skips symbols that fail the optional class or name filter. It returns false as soon as the
   * processor does, and true after a full scan.
   */
  fun <T> process(processor: Processor<in T>, name: String?, clazz: Class<out T>?): Boolean {
    for (symbol in allSymbols) {
      if (clazz != null && !clazz.isInstance(symbol)) {
        continue
      }
      if (name != null && symbol.nameOrNull != name) {
        continue
      }
      if (!processor.process(symbol as T?)) {
        return false
      }
    }
    return true
  }
}
