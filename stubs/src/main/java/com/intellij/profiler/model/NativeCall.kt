// Stand-in for the host profiler's NativeCall: a native frame "module`function+offset" as DTrace prints it.
package com.intellij.profiler.model

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.fastRemoveCppFunctionArgs
import com.intellij.util.containers.Interner

data class NativeCall(val library: String, val function: String) : BaseCallStackElement() {
  override fun fullName(): String = "$library`$function"

  /** The function with its class and namespaces, without arguments. */
  fun methodWithClassOrFunction(): String = fastRemoveCppFunctionArgs(function, true)

  companion object {
    /** Null for a frame with no module or no function, such as a bare address. */
    @JvmStatic
    fun read(string: String, interner: Interner<String>? = null): NativeCall? {
      val frame = string.trim()
      val tick = frame.indexOf('`')
      if (tick <= 0 || tick == frame.length - 1) return null
      val function = frame.substring(tick + 1).replace(Regex("\\+0x[0-9a-fA-F]+$"), "")
      val library = frame.substring(0, tick)
      return NativeCall(interner?.intern(library) ?: library, interner?.intern(function) ?: function)
    }
  }
}

/** A frame no reader understood, kept as printed. */
data class CantBeParsedCall(val string: String) : BaseCallStackElement() {
  override fun fullName(): String = string
}
