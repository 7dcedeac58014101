/*
 * Looks up messages in the messages.CMakePsiBundle resource bundle and formats them with the given
 * parameters.
 */
package com.jetbrains.cmake

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

object CMakePsiBundle {
  const val BUNDLE: String = "messages.CMakePsiBundle"
  private val instance = DynamicBundle(CMakePsiBundle::class.java, BUNDLE)

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String {
    // The spread operator passes the vararg array as separate arguments.
    return instance.getMessage(key, *params)
  }
}
