/*
 * Looks up localized Makefile messages in the messages.MakefileBundle resource bundle; message
 * resolves the text at once, while messagePointer defers the lookup to its supplier.
 */
package com.jetbrains.cidr.cpp.makefile

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

/**
 * One constant serves both the key annotations and the bundle constructor.
 */
@NonNls
private const val BUNDLE = "messages.MakefileBundle"

object MakefileBundle : DynamicBundle(BUNDLE) {
  @Nls
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)

  @JvmStatic
  fun messagePointer(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): java.util.function.Supplier<String> = getLazyMessage(key, *params)
}
