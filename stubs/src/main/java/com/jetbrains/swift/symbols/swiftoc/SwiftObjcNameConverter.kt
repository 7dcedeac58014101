// Stand-in for the Swift language engine's SwiftObjcNameConverter: the Swift name of an Objective-C declaration.
package com.jetbrains.swift.symbols.swiftoc

import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.symbols.OCSymbol

class SwiftObjcNameConverter private constructor(val file: OCFile) {
  /** The Swift base name, the argument labels, and how an NSError out-parameter is imported (none here). */
  class Result(val name: String, val argNames: List<String>, val errorImportInfo: Any? = null)

  /**
   * The selector's first part is the base name and each further part an argument label:
   * `insertObject:atIndex:` gives `insertObject` with labels [`atIndex`]. The renamings the importer
   * applies on top of that are not made here.
   */
  fun convertSymbol(symbol: OCSymbol, context: OCResolveContext): Result {
    val parts = symbol.name.split(':')
    return Result(parts.first(), parts.drop(1).filter { it.isNotEmpty() })
  }

  companion object {
    @JvmStatic
    fun create(file: OCFile): SwiftObjcNameConverter = SwiftObjcNameConverter(file)
  }
}
