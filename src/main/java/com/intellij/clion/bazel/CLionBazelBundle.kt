/*
 * Supplies localized Bazel texts from the messages.CLionBazelBundle resource bundle through one
 * shared instance held by the companion object.
 */
package com.intellij.clion.bazel

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey
import java.util.function.Supplier

class CLionBazelBundle : DynamicBundle(BUNDLE) {

  companion object {
    private const val BUNDLE = "messages.CLionBazelBundle"
    private val INSTANCE = CLionBazelBundle()

    @Nls
    fun message(
      @PropertyKey(resourceBundle = "messages.CLionBazelBundle") key: String,
      vararg params: Any,
    ): String = INSTANCE.getMessage(key, *params)

    /**
     * Returns a Supplier that resolves and formats the message only when it is asked for, unlike
     * message.
     */
    @Nls
    fun messagePointer(
      @PropertyKey(resourceBundle = "messages.CLionBazelBundle") key: String,
      vararg params: Any,
    ): Supplier<String> = INSTANCE.getLazyMessage(key, *params)
  }
}
