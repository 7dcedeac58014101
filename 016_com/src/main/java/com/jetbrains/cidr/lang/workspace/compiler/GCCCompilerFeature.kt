/*
 * Turns single lines of a preprocessed compiler feature-test program into command, key and value
 * triples. A registry flag picks one of two line patterns. The command group must name a
 * GCCCompiler.Command constant. Lines that do not match yield null, and so does an unknown
 * command, which is also logged as an error.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import java.util.regex.Pattern
import kotlin.jvm.JvmStatic
import org.intellij.lang.annotations.Language
import org.jetbrains.annotations.NonNls

/**
 * Contains information about specific feature of the compiler, retrieved from preprocessed feature test program for particular version of
 * the compiler
 */
data class GCCCompilerFeature(val command: GCCCompiler.Command, val key: String, val value: String) {
  companion object Parser {
    @NonNls
    @Language("RegExp")
    private const val COMMAND = "(?<command>\\w+?)"

    @NonNls
    @Language("RegExp")
    private const val KEY = "(?<key>[^=]+?)"

    @NonNls
    @Language("RegExp")
    private const val VALUE = "(?<value>.+?)"
    /**
     * Errors are logged under the OCCompilerBase category, not this class.
     */
    private val LOGGER = Logger.getInstance(OCCompilerBase::class.java)

    /**
     * Key cannot contain '=', so the first '=' splits key from value: "____CIDR_command_foo->bar=1
     * 2" gives command "foo", key "bar", value "1 2".
     */
    private val COMMAND_PATTERN = Pattern.compile("^\\Q____CIDR_command_\\E$COMMAND->$KEY=${VALUE}$")
    /**
     * Matches a C statement of the form "{ int ____CIDR_command_<command>, ____CIDR_command_<key>
     * = (<value>, 0); }", with optional unused attribute and void cast; horizontal whitespace is
     * allowed between tokens.
     */
    private val COMMAND_PATTERN_EXPERIMENTAL = Pattern.compile(
      "^\\h*\\{\\h*int\\h+(?:__attribute__\\h*\\(\\h*\\(\\h*unused\\h*\\)\\h*\\))?\\h*\\Q____CIDR_command_\\E${COMMAND}" +
      "\\h*,\\h*\\Q____CIDR_command_\\E${KEY}\\h*=\\h*\\(\\h*(?:\\(\\h*void\\h*\\))?\\h*$VALUE\\h*,\\h*0\\h*\\)\\h*;\\h*}\\h*$"
    )

    @JvmStatic
    fun parse(@Language("C") line: String): GCCCompilerFeature? {
      // The flag is read on every call, not cached.
      val pattern = if (Registry.`is`("cidr.compiler.info.experimental")) COMMAND_PATTERN_EXPERIMENTAL else COMMAND_PATTERN
      return parse(line, pattern)
    }

    private fun parse(@Language("C") line: String, pattern: Pattern): GCCCompilerFeature? {
      val matcher = OCCompilerBase.matchSafely(pattern, line)
      if (!matcher.find()) return null
      val commandValue = matcher.group("command")
      // valueOf needs the exact, case-sensitive constant name; failure is logged and turned into
      // null rather than thrown.
      val command: GCCCompiler.Command = try {
        GCCCompiler.Command.valueOf(commandValue)
      } catch (iae: IllegalArgumentException) {
        LOGGER.error("Unexpected command: $commandValue")
        return null
      }

      val key = matcher.group("key")
      val value = matcher.group("value")

      return GCCCompilerFeature(command, key, value)
    }
  }
}
