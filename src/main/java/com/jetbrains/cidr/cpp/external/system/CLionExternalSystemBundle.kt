/*
 * Loads localized messages from the BUNDLE resource bundle, filling placeholders from params.
 */
package com.jetbrains.cidr.cpp.external.system

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

object CLionExternalSystemBundle {
  private val bundle: DynamicBundle = DynamicBundle(this::class.java, BUNDLE)

  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String {
    return bundle.getMessage(key, *params)
  }
}
