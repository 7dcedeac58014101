/*
 * Provides a logger and a private Clikt helper that turns a string option into an enum value,
 * using a default when the text matches nothing.
 */
package com.jetbrains.cidr.meson.instance.options

import com.github.ajalt.clikt.completion.CompletionCandidates
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.convert
import com.intellij.openapi.diagnostic.Logger

internal val LOG = Logger.getInstance(MesonOptionsCommand::class.java)

private inline fun <reified T : Enum<T>> OptionWithValues<String?, String, String>.enum(
  defaultValue: T,
  noinline key: (T) -> String = { it.name },
): OptionWithValues<T?, T, T> {
  // If two constants map to the same key, the later constant wins.
  val enumValues = enumValues<T>().associateBy(key)
  // The metavar lists the constants' own string forms, while completion offers the keys.
  return convert(metavar = enumValues.values.joinToString(),
                 completionCandidates = CompletionCandidates.Fixed(enumValues.keys)) {
    // Unknown text yields defaultValue instead of failing the parse.
    enumValues[it] ?: defaultValue
  }
}
