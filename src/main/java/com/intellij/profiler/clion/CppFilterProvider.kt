/*
 * Supplies call-tree filter patterns from the CppCallTreeFilterRuleManager cache, read again on
 * every access. It also turns each call stack element into the text form used with those patterns.
 */
package com.intellij.profiler.clion

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.NameBasedFilterProvider
import com.intellij.profiler.clion.perf.NavigatableNativeCall
import com.intellij.profiler.clion.settings.CppCallTreeFilterRuleManager
import com.intellij.profiler.model.NativeCall
import java.util.regex.Pattern

class CppFilterProvider : NameBasedFilterProvider() {
  override val patterns: List<Pattern>
    get() = CppCallTreeFilterRuleManager.getInstance().cache.filters

  /**
   * The three native call types are reduced to their method-with-class-or-function names. Any
   * other element falls back to fullName.
   */
  override fun toString(element: BaseCallStackElement): String {
    return when (element) {
      is NativeCall -> element.methodWithClassOrFunction()
      is NavigatableNativeCall -> element.methodWithClassOrFunction()
      is DTraceNavigatableNativeCall -> element.methodWithClassOrFunction()
      else -> element.fullName()
    }
  }
}
