/*
 * Looks up texts of the messages.CLionBundle resource bundle by key and fills in the parameters.
 * message does this at once, while messagePointer returns a supplier that does the lookup later.
 */
package com.jetbrains.cidr.cpp

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey
import java.util.function.Supplier

private const val BUNDLE = "messages.CLionBundle"

object CLionBundle : DynamicBundle(CLionBundle::class.java, BUNDLE) {
  @JvmStatic
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String {
    return getMessage(key, *params)
  }

  @JvmStatic
  fun messagePointer(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): Supplier<String> {
    // The lookup is deferred until the supplier is asked for its text, not done when this call is
    // made.
    return getLazyMessage(key, *params)
  }
}
