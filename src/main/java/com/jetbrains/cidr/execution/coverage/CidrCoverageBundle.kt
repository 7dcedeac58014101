/*
 * Looks up coverage texts by key in the messages.CidrCoverageBundle resource bundle and fills in
 * the given parameters.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.CidrCoverageBundle"

object CidrCoverageBundle : DynamicBundle(CidrCoverageBundle::class.java, BUNDLE) {
  @Nls
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)
}
