/*
 * Static access to the C/C++ message bundle. message resolves and formats a key at once, while
 * messagePointer defers that work to a supplier for places that need the text later.
 */
package com.jetbrains.cidr.cpp

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey
import java.util.function.Supplier

private const val BUNDLE = "messages.CPPBundle"

/**
 * Messages of the C/C++ support, read from messages/CPPBundle.properties.
 */
object CPPBundle : DynamicBundle(CPPBundle::class.java, BUNDLE) {
  @JvmStatic
  @Nls
  fun message(@NonNls @PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)

  /**
   * Only the key and params are captured here; the supplier resolves the text again on each get().
   */
  @JvmStatic
  fun messagePointer(@NonNls @PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): Supplier<@Nls String> =
    Supplier { getMessage(key, *params) }
}
