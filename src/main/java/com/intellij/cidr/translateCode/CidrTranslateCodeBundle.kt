package com.intellij.cidr.translateCode

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.CidrTranslateCodeBundle"

/** Messages of the view that shows the code a compiler makes of a source file (its assembly). */
object CidrTranslateCodeBundle : DynamicBundle(BUNDLE) {
  @Nls
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
