/*
 * Caches the sugarized form of each C++ name, keyed by string and option set. A failed parse or
 * sugarize is stored as Invalid, and sugarizeNode reports that marker as null.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers

private class SugarizeCache(parse: (String) -> CxxNameNode) : ParseCache(parse) {

  private val sugarizeCache = caffeine.build<SugarizeKey, CxxNameNode> { (s, sugarizeOptions) ->
    parseNode(s)?.let { cxxNameSugarize(it, cxxNameStdTypeRegistry, sugarizeOptions) } ?: CxxNameNode.Invalid
  }

  fun sugarizeNode(s: String, sugarizeOptions: CxxNameSugarizeOptions): CxxNameNode? =
    sugarizeCache.get(SugarizeKey(s, sugarizeOptions)).takeIf { it !is CxxNameNode.Invalid }

  private data class SugarizeKey(val string: String, val sugarizeOptions: CxxNameSugarizeOptions)
}
