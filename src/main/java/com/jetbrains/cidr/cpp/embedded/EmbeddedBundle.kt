/*
 * Gives typed access to the embedded development messages, formatted with their parameters by the
 * platform's DynamicBundle.
 */
package com.jetbrains.cidr.cpp.embedded

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.EmbeddedBundle"

/**
 * Messages of the embedded development support, read from messages/EmbeddedBundle.properties.
 */
object EmbeddedBundle : DynamicBundle(EmbeddedBundle::class.java, BUNDLE) {
  /**
   * JvmStatic lets Java callers write EmbeddedBundle.message(key, params) without going through
   * INSTANCE.
   */
  @JvmStatic
  @Nls
  fun message(@NonNls @PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)
}
