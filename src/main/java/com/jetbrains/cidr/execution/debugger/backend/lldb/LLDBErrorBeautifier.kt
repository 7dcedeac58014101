/*
 * Rewrites raw LLDB error text into friendlier messages. patchEvaluateMessage tries an ordered
 * list of pattern and replacer pairs, uses the first one that matches and logs the substitution.
 * patchLoadValueMessage replaces one exact message and passes any other text through unchanged.
 */
package com.jetbrains.cidr.execution.debugger.backend.lldb

import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Replaces LLDB error messages with user-friendly ones.
 **/
class LLDBErrorBeautifier {
  /**
   * Each replacer receives the original message and the matcher, so it can reuse captured groups.
   * For example, "error: use of undeclared identifier 'x'" becomes "Identifier 'x' is not
   * available, possibly due to compiler optimizations". The first pattern spans a newline, so it
   * covers a warning line followed by an error.
   */
  private val myReplacers: List<Pair<Pattern, (String, Matcher) -> String>> = listOf(
    Pair(Pattern.compile("^warning: Stopped in a C\\+\\+ method, but 'this' isn't available; pretending we are in a generic context\nerror:")) { _, _ -> "'this' is not available, possibly due to compiler optimizations" },
    Pair(Pattern.compile("^error: invalid use of 'this' outside of a non-static member function\\s*$")) { _, _ -> "'this' is not available outside of a non-static member function" },
    Pair(Pattern.compile("^error: Couldn't materialize: couldn't get the value of variable (\\w+): variable not available")) { _, match -> "Variable '${match.group(1)}' is not available, possibly due to compiler optimizations" },
    Pair(Pattern.compile("^error: no member named '(.+)' in '(.+)'\\s*$")) { _, match -> "Identifier '${match.group(1)}' is not available in '${match.group(2)}', possibly due to compiler optimizations" },
    Pair(Pattern.compile("^error: use of undeclared identifier '(.+)'\\s*$")) { _, match -> "Identifier '${match.group(1)}' is not available, possibly due to compiler optimizations" },
  )

  @Suppress("SameParameterValue")
  private fun logPatchedMessage(context: String, message: String, newMessage: String) =
    CidrDebuggerLog.LOG.debug("Masking $context error message '$message' as '$newMessage'")

  fun patchEvaluateMessage(message: String): String {
    for ((pattern, replacer) in myReplacers) {
      val matcher = pattern.matcher(message)
      // find() is used without the MULTILINE flag, so ^ anchors only at the start of the whole
      // message. Patterns without a trailing \s*$ also match messages that continue past the
      // matched prefix. If no pattern matches, the message is returned unchanged.
      if (matcher.find()) {
        return replacer(message, matcher).also { logPatchedMessage(context = "evaluation", message, it) }
      }
    }

    return message
  }

  /**
   * Only this exact string is replaced; any longer or differently worded message is returned as
   * is.
   */
  fun patchLoadValueMessage(errorMessage: String): String {
    return when (errorMessage) {
      "variable not available" -> "Variable is not available"
      else -> errorMessage
    }
  }
}
