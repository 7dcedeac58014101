// Stand-in for the Swift language engine's SwiftGlobalSymbolsImpl: the global symbols of a module, collected from its files or its bridged Objective-C headers.
package com.jetbrains.swift.codeinsight.resolve

import com.intellij.util.Processor
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.swift.psi.types.SwiftPlace
import com.jetbrains.swift.symbols.SwiftSymbol

class SwiftGlobalSymbolsImpl(val origin: SwiftGlobalSymbols.SymbolsOrigin, val module: SwiftModule) : SwiftGlobalSymbols {
  private var symbols = ArrayList<SwiftSymbol>()

  /** The Objective-C symbols handed in; turning them into Swift symbols is the engine's work. */
  val objcSymbols: MutableList<OCSymbol> = ArrayList()

  override fun getSymbols(): Collection<SwiftSymbol> = symbols

  /** Trims the storage once collecting is over. */
  fun compact() {
    symbols.trimToSize()
    (objcSymbols as ArrayList).trimToSize()
  }

  /** Takes the Objective-C symbols of a header walk into the given symbols. */
  class SymbolProcessor(private val target: SwiftGlobalSymbolsImpl, val place: SwiftPlace, val includePrivate: Boolean) : Processor<OCSymbol> {
    var isAnyProcessed: Boolean = false
      private set

    override fun process(symbol: OCSymbol): Boolean {
      isAnyProcessed = true
      target.objcSymbols.add(symbol)
      return true
    }
  }
}
