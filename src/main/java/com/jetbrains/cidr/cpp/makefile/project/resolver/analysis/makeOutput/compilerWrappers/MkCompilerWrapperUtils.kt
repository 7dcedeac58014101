@file:JvmName("MkCompilerWrapperUtils")

package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.compilerWrappers

import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import org.jetbrains.annotations.NonNls

@NonNls
private const val DOUBLE_DASH = "--"

private fun Char.isDash(): Boolean = this == '-'

private fun Char.isNotDash() = !isDash()

/**
 * Determines whether the given argument may be a dash-prefixed command line option.
 * This test effectively determines whether the given argument cannot be a file name
 * because a file name is assumed to have at least two characters,
 * so that if the first and second characters are non-dash characters,
 * then so is the third if it exists.
 *
 * @returns `false` if and only if given argument cannot be a (dash-prefixed) command line option
 */
fun MkParsedArg.isCommandLineOption(): Boolean =
  when {
    // One character, or none, is never treated as an option, so "-" stays an operand.
    value.length < 2 -> false
    // A third character distinguishes "--name" (option) from "---" (not an option).
    value[0].isDash() ->
      when (value.length) {
        // With two characters, "-x" is an option while "--" is not; it is the end-of-options
        // marker.
        2 -> value[1].isNotDash()
        else -> value[1].isNotDash() || value[2].isNotDash()
      }
    else -> false
  }

/**
 * Determines whether the given argument is a dash-prefixed command line end of options marker.
 * This test is shallow in that it may have false negatives:
 * the "--" end of options marker may be quoted among other things,
 * which the test simply ignores.
 *
 * @return `true` if and only if the given argument simply is a dash-prefixed command line end of options marker
 */
fun MkParsedArg.isEndOfOptions() = value == DOUBLE_DASH
