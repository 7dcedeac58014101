/*
 * Wraps a parsed NativeCall as a call-stack element that can jump to source. Names come straight
 * from the wrapped call. Navigation searches for symbols by the call's signature, resolves each
 * one to its definition inside a read action and keeps those that resolve. read parses text and
 * wraps the result, returning null when parsing fails.
 */
package com.intellij.profiler.clion

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.NativeCall
import com.intellij.psi.NavigatablePsiElement
import com.intellij.util.containers.Interner
import com.intellij.util.containers.stream

import java.util.Objects

data class DTraceNavigatableNativeCall(private val nativeCall: NativeCall) : BaseCallStackElement() {
  override fun fullName() = nativeCall.fullName()

  fun methodWithClassOrFunction(): String = nativeCall.methodWithClassOrFunction()

  /**
   * Always reports true, even when calcNavigatables later finds nothing.
   */
  override fun isNavigatable() = true

  override fun calcNavigatables(project: Project): Array<NavigatablePsiElement> {
    // A new searcher is made for each call, and the symbol search runs before the read action and
    // outside it.
    val searcher = DTraceSymbolSearcher()
    val symbols = searcher.findBySignature(nativeCall.methodWithClassOrFunction(), project)
    // Definitions are located under a read action; symbols whose definition is null are dropped,
    // and the rest are cast to NavigatablePsiElement.
    val navigatables = ApplicationManager.getApplication().runReadAction(
      Computable {
        symbols.stream()
          .map { it.locateDefinition(project) }
          .filter(Objects::nonNull)
          .map { it as NavigatablePsiElement }
          .toList().toTypedArray()
      })
    // An empty result is logged as a warning and still returned as an empty array.
    if (navigatables.isEmpty()) {
      LOG.warn("Failed to navigate: " + nativeCall.methodWithClassOrFunction())
    }
    return navigatables
  }

  companion object {
    private val LOG = Logger.getInstance(DTraceNavigatableNativeCall::class.java)

    /**
     * The optional interner is passed unchanged to NativeCall.read.
     */
    fun read(string: String, interner: Interner<String>? = null): DTraceNavigatableNativeCall? {
      val call = NativeCall.read(string, interner)
      return if (call != null) DTraceNavigatableNativeCall(call) else null
    }
  }
}
