/*
 * Looks up localized lesson texts by key in the messages.CLionLessonsBundle resource bundle,
 * filling in the given parameters.
 */
package com.intellij.clion.featuresTrainer

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

object CLionLessonsBundle: DynamicBundle("messages.CLionLessonsBundle") {
  @Nls
  fun message(@PropertyKey(resourceBundle = "messages.CLionLessonsBundle") key: String, vararg params: Any): String {
    return getMessage(key, *params)
  }
}
