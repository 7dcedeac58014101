/*
 * Looks up localized strings from the messages.RadBundle resource bundle through one shared
 * instance.
 */
package com.jetbrains.cidr.radler

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey
import java.util.function.Supplier

class RadBundle : DynamicBundle(BUNDLE) {

  companion object {
    private const val BUNDLE = "messages.RadBundle"
    private val INSTANCE = RadBundle()

    @Nls
    @JvmStatic
    fun message(
      @PropertyKey(resourceBundle = BUNDLE) key: String,
      vararg params: Any?,
    ): String = INSTANCE.getMessage(key, *params)

    /**
     * Returns a Supplier that reads the text only when get is called, not when this method is
     * called.
     */
    @Nls
    @JvmStatic
    fun messagePointer(
      @PropertyKey(resourceBundle = BUNDLE) key: String,
      vararg params: Any?,
    ): Supplier<String> = INSTANCE.getLazyMessage(key, *params)
  }
}
