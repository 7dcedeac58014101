/*
 * Gives Java callers static access to the execution bundle. message returns a key's formatted text
 * immediately, and messagePointer wraps that same call in a supplier so the text is produced only
 * when it is read.
 */
package com.jetbrains.cidr.cpp

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey
import java.util.function.Supplier

private const val BUNDLE = "messages.CLionExecutionBundle"

/**
 * Messages of running, building and debugging, read from messages/CLionExecutionBundle.properties.
 */
object CLionExecutionBundle : DynamicBundle(CLionExecutionBundle::class.java, BUNDLE) {
  @JvmStatic
  @Nls
  fun message(@NonNls @PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)

  /**
   * The key and params are captured now, and the text is looked up again on every get().
   */
  @JvmStatic
  fun messagePointer(@NonNls @PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): Supplier<@Nls String> =
    Supplier { getMessage(key, *params) }
}
