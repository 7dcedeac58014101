/*
 * Looks up UI texts by key in the messages.CidrUtilUiBundle resources, filling in params; Java
 * calls message statically.
 */
package com.jetbrains.cidr.ui

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.CidrUtilUiBundle"

object CidrUtilUiBundle : DynamicBundle(CidrUtilUiBundle::class.java, BUNDLE) {
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
