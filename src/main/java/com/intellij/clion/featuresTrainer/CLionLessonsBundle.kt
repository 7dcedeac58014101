/*
 * Gives access to localized strings for the CLion lessons, stored in the
 * messages.CLionLessonsBundle resource bundle.
 */
package com.intellij.clion.featuresTrainer

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.CLionLessonsBundle"

object CLionLessonsBundle : DynamicBundle(BUNDLE) {
  /**
   * The key is checked against BUNDLE, and params fill the message's placeholders.
   */
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
