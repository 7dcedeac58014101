// Stand-in for the host platform's RML data-flow engine: its options, cancellation check and duration format.
@file:JvmName("FormatHelperKt")
package com.intellij.rml.dfa.utils

/** Option values of one analysis run. */
class RMLOptions {
  class Option<T>(val name: String, val defaultValue: T)

  private val values = HashMap<Option<*>, Any?>()

  fun <T> set(option: Option<T>, value: T) {
    values[option] = value
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> get(option: Option<T>): T = if (values.containsKey(option)) values[option] as T else option.defaultValue
}

/** Asked by long computations whether to stop; throws to stop them. */
fun interface Cancellation {
  fun checkCancelled()
}

/** E.g. 2500 ms as "2.5 s". */
fun formatDuration(durationMs: Long): String = "${durationMs / 1000.0} s"
