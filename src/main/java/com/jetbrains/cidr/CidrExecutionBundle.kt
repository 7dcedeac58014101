/*
 * Localized execution texts by key; @JvmStatic lets Java call message without going through
 * INSTANCE.
 */
package com.jetbrains.cidr

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.CidrExecutionBundle"

object CidrExecutionBundle : DynamicBundle(CidrExecutionBundle::class.java, BUNDLE) {
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
