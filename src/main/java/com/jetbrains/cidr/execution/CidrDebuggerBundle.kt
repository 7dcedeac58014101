/*
 * Gives Java and Kotlin code the debugger's localized texts, looked up by key with the params
 * filled in.
 */
package com.jetbrains.cidr.execution

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey
import java.util.function.Supplier

private const val BUNDLE = "messages.CidrDebuggerBundle"

object CidrDebuggerBundle : DynamicBundle(CidrDebuggerBundle::class.java, BUNDLE) {
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)

  /**
   * The lookup waits until get is called, so the text is read at that moment and not when the
   * supplier is made.
   */
  @JvmStatic
  fun messagePointer(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): Supplier<String> = Supplier { getMessage(key, *params) }
}
