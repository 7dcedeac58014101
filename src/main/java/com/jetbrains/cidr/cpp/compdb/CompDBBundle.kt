/*
 * Looks up compilation database messages by key in the messages.CompDBBundle resource bundle,
 * filling in the given parameters.
 */
package com.jetbrains.cidr.cpp.compdb

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.CompDBBundle"

object CompDBBundle : DynamicBundle(CompDBBundle::class.java, BUNDLE) {
  /**
   * Lets Java callers write CompDBBundle.message without going through the object instance.
   */
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
