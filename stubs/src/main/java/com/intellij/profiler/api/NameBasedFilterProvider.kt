// Stand-in for the host profiler's NameBasedFilterProvider: hides the call-tree calls whose name, as the provider
// renders it, matches one of its patterns.
package com.intellij.profiler.api

import java.util.regex.Pattern

abstract class NameBasedFilterProvider {
  abstract val patterns: List<Pattern>

  abstract fun toString(element: BaseCallStackElement): String
}
