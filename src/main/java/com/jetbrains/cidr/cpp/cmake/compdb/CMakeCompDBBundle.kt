/*
 * Gives access to the localized strings for this feature, loaded from the
 * messages.CMakeCompDBBundle resource bundle.
 */
package com.jetbrains.cidr.cpp.cmake.compdb

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey
import kotlin.jvm.JvmStatic

private const val BUNDLE = "messages.CMakeCompDBBundle"

object CMakeCompDBBundle {
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String {
    return instance.getMessage(key, *params)
  }

  /**
   * DynamicBundle looks up each key in the bundle named by BUNDLE and fills in the given params.
   */
  private val instance = DynamicBundle(CMakeCompDBBundle::class.java, BUNDLE)
}
