/*
 * Turns DTrace stack-frame strings into call-stack elements, with getInstance returning the reader
 * as a project-level service.
 */
package com.intellij.profiler.clion

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.BaseCachingStackElementReader
import com.intellij.profiler.model.CantBeParsedCall

class NativeCallDTraceCachingStackElementReader : BaseCachingStackElementReader() {
  override fun parseStackElement(string: String): BaseCallStackElement {
    // A frame that cannot be parsed becomes a CantBeParsedCall that keeps the raw string, and
    // either result then goes through the base class's intern.
    val call = DTraceNavigatableNativeCall.read(string, stringsInterner) ?: CantBeParsedCall(string)
    return intern(call)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): NativeCallDTraceCachingStackElementReader = project.service()
  }
}
