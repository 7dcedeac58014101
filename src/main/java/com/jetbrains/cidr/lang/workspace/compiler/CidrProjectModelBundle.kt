/*
 * Looks up localized user-visible texts by key in one resource bundle, formatting the given
 * parameters into them.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.CidrProjectModelBundle"

object CidrProjectModelBundle : DynamicBundle(CidrProjectModelBundle::class.java, BUNDLE) {
  @JvmStatic
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String {
    return getMessage(key, *params)
  }
}
