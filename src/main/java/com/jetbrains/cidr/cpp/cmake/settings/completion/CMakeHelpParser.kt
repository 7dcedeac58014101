/*
 * Extracts command-line options from help text: parseHelpOutput scans the lines under an "Options"
 * heading, holding one option definition and its description until the next option line or the end
 * of input. Each finished definition goes to processOptionDefinition, which splits it into
 * comma-separated variants, parses each with OPTION_VARIANT, and keeps only the first option for
 * each name and argument pattern.
 */
package com.jetbrains.cidr.cpp.cmake.settings.completion

import com.intellij.util.text.nullize
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object CMakeHelpParser {
  data class CMakeOption(
    val name: String,
    /**
     * contains `=` and/or argument types
     */
    val argumentPattern: String,
    val description: String? = null,
  )

  /**
   * Group 1 is the optional "= " that starts a description on its own line; group 2 is the text.
   */
  private val LINE_DESC_CONTINUATION: Regex = Regex(pattern = """^\s+(= )?(.+)$""")
  /**
   * Group 1 takes the dashed name, plus "=word" or a bare "=" before "<". Group 2 takes the rest,
   * so "--build=<dir>" gives "--build=" and "<dir>".
   */
  private val OPTION_VARIANT = Regex(
    pattern = """^(--?[\w-]+(?:=(?!<)\w+|=(?=<))?)(.*)$""",
  )

  suspend fun parseHelpOutput(output: String): List<CMakeOption> {
    if (output.isBlank()) return emptyList()
    val options = mutableListOf<CMakeOption>()
    val seenOptions = mutableSetOf<Pair<String, String>>()

    val lines: List<String> = output.lines()
    var inOptionsSection = false
    var pendingOptionDefinition: String? = null
    var pendingDescription: StringBuilder? = null

    for (line in lines) {
      // Checks for cancellation on each line, so long outputs can be abandoned.
      currentCoroutineContext().ensureActive()
      if (line.trim() == "Options") {
        inOptionsSection = true
        continue
      }
      // Any unindented, non-blank line after the heading ends the section.
      if (inOptionsSection && line.isNotBlank() && !line.startsWith(" ")) {
        break
      }
      if (!inOptionsSection) {
        continue
      }

      val trimmed = line.trimStart()
      if (trimmed.startsWith("-")) {
        // A new option line flushes the previous one.
        if (pendingOptionDefinition != null) {
          processOptionDefinition(pendingOptionDefinition, pendingDescription?.toString()?.trim().nullize(), options, seenOptions)
        }

        // " = " is tried before "= ", so "-S <path> = Source dir" gives the definition "-S <path>"
        // and the description "Source dir".
        val separatorIndex = line.indexOf(" = ")
        val eqIndex = if (separatorIndex < 0) line.indexOf("= ") else -1
        when {
          separatorIndex >= 0 -> {
            pendingOptionDefinition = line.substring(0, separatorIndex).trim()
            pendingDescription = StringBuilder(line.substring(separatorIndex + 3).trim())
          }
          eqIndex >= 0 -> {
            pendingOptionDefinition = line.substring(0, eqIndex).trim()
            pendingDescription = StringBuilder(line.substring(eqIndex + 2).trim())
          }
          else -> {
            pendingOptionDefinition = trimmed
            pendingDescription = null
          }
        }
        continue
      }

      val descMatch = LINE_DESC_CONTINUATION.matchEntire(line)
      if (descMatch != null && pendingOptionDefinition != null) {
        val isDescStart = descMatch.groupValues[1].isNotEmpty()
        val text = descMatch.groupValues[2].trim()
        // A line starting with "= " replaces the description. Other lines are appended, or dropped
        // when no description exists yet.
        if (isDescStart) {
          pendingDescription = StringBuilder(text)
        }
        else if (pendingDescription != null && text.isNotEmpty()) {
          pendingDescription.append(" ").append(text)
        }
        continue
      }
    }

    /**
     * The last option has no following line to flush it.
     */
    if (pendingOptionDefinition != null) {
      processOptionDefinition(pendingOptionDefinition, pendingDescription?.toString()?.trim().nullize(), options, seenOptions)
    }

    return options
  }

  private fun processOptionDefinition(definition: String, description: String?, options: MutableList<CMakeOption>, seenOptions: MutableSet<Pair<String, String>>) {
    val variants = splitByTopLevelComma(definition)
    for (variant in variants) {
      val trimmedVariant = variant.trim()
      // Empty variants and variants beginning with "/" are skipped.
      if (trimmedVariant.isEmpty() || trimmedVariant.startsWith("/")) continue
      val option = parseOptionVariant(trimmedVariant, description) ?: continue
      val key = option.name to option.argumentPattern
      if (key in seenOptions) continue
      seenOptions.add(key)
      options.add(option)
    }
  }

  /**
   * Commas inside <> or [] do not split, so "-D <a,b>, -U" gives "-D <a,b>" and " -U". A trailing
   * comma adds no empty part.
   */
  private fun splitByTopLevelComma(s: String): List<String> {
    val result = mutableListOf<String>()
    var depth = 0
    var start = 0
    for (i in s.indices) {
      when (s[i]) {
        '<', '[' -> depth++
        '>', ']' -> depth--
        ',' if depth == 0 -> {
          result.add(s.substring(start, i))
          start = i + 1
        }
      }
    }
    if (start < s.length) {
      result.add(s.substring(start))
    }
    return result
  }

  private fun parseOptionVariant(variant: String, description: String?): CMakeOption? {
    val match = OPTION_VARIANT.matchEntire(variant) ?: return null
    return CMakeOption(
      name = match.groupValues[1],
      argumentPattern = match.groupValues[2].trimEnd(),
      description = description,
    )
  }
}
