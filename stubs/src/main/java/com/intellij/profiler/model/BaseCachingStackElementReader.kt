// Stand-in for the host profiler's BaseCachingStackElementReader: reads stack frames and keeps one instance per frame.
package com.intellij.profiler.model

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.util.containers.Interner
import java.util.concurrent.ConcurrentHashMap

abstract class BaseCachingStackElementReader {
  protected val stringsInterner: Interner<String> = Interner.createStringInterner()
  private val elements = ConcurrentHashMap<BaseCallStackElement, BaseCallStackElement>()

  abstract fun parseStackElement(string: String): BaseCallStackElement

  protected fun intern(element: BaseCallStackElement): BaseCallStackElement = elements.putIfAbsent(element, element) ?: element
}
