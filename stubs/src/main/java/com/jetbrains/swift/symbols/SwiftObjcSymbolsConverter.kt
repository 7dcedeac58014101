// Stand-in for the Swift language engine's SwiftObjcSymbolsConverter: imports a file's Objective-C symbols into Swift.
package com.jetbrains.swift.symbols

import com.intellij.util.Processor
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext

interface SwiftObjcSymbolsConverter {
  fun processSymbols(context: OCInclusionContext, processor: Processor<in SwiftSymbol>): Boolean
}
