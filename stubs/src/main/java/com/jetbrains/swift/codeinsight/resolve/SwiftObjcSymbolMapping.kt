// Stand-in for the Swift language engine's SwiftObjcSymbolMapping: which Swift symbol an Objective-C symbol is imported as.
package com.jetbrains.swift.codeinsight.resolve

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.swift.symbols.SwiftSymbol
import java.util.concurrent.ConcurrentHashMap

class SwiftObjcSymbolMapping {
  private val map = ConcurrentHashMap<OCSymbol, SwiftSymbol>()

  operator fun get(symbol: OCSymbol?): SwiftSymbol? = symbol?.let { map[it] }

  operator fun set(symbol: OCSymbol, swiftSymbol: SwiftSymbol) {
    map[symbol] = swiftSymbol
  }

  companion object {
    private val KEY = Key.create<SwiftObjcSymbolMapping>("SwiftObjcSymbolMapping")

    @JvmStatic
    fun getInstance(project: Project): SwiftObjcSymbolMapping = synchronized(KEY) {
      project.getUserData(KEY) ?: SwiftObjcSymbolMapping().also { project.putUserData(KEY, it) }
    }
  }
}
