/*
 * Helpers for run-configuration and toolchain names. Two functions delegate to RunManager, and
 * extractNumber reads a parenthesized number that follows a given prefix. deduplicateNames renames
 * repeated entries by filling a format's "name" and "number" placeholders, and repeats passes
 * until no name is repeated. checkDuplicatingToolchainNames throws a ConfigurationException that
 * lists every repeated name.
 */
@file:JvmName("CPPSettingsUtil")

package com.jetbrains.cidr.cpp

import com.intellij.execution.RunManager
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.util.text.StringUtil
import java.util.regex.Pattern

private val INT_IN_PARENTHESES_PATTERN = Pattern.compile("""\s*\((\d+)\)""")

fun suggestNextName(originalName: String, allNames: MutableList<String>): String {
  return RunManager.suggestUniqueName(originalName, allNames)
}

fun extractBaseName(originalName: String): String {
  return RunManager.extractBaseName(originalName)
}

fun deduplicateNames(originalNames: MutableList<String>): MutableList<String> {
  return deduplicateNames(originalNames, "name (number)")
}

fun extractNumber(uniqueName: String, originalName: String): Int? {
  val matcher = INT_IN_PARENTHESES_PATTERN.matcher(uniqueName.removePrefix(originalName))
  // For "Debug (3)" with prefix "Debug", the remainder " (3)" matches and gives 3, while "Debug3"
  // gives null.
  return if (matcher.matches()) Integer.parseInt(matcher.group(1)) else null
}

fun deduplicateNames(originalNames: MutableList<String>, format: String): MutableList<String> {
  val result = ArrayList(originalNames)
  var hasDuplicates: Boolean
  // the quoted format becomes a regex with capture groups in place of the placeholders
  val patterFormat = Pattern.quote(format)
    .replace("name", "\\E(.*)\\Q")
    .replace("number", "\\E(\\d+)\\Q")
  val stringFormat = format.replace("name", "%1\$s")
    .replace("number", "%2\$d")
  val pattern = Pattern.compile(patterFormat)
  // The first occurrence keeps its name. A renamed entry is not added to the set, so it can clash
  // later and needs another pass. For example, ["a","a","a (1)"] becomes ["a","a (1)","a (1)"],
  // then ["a","a (1)","a (2)"].
  do {
    hasDuplicates = false
    val added = HashSet<String>()
    for (i in 0 until result.size) {
      var name = result[i]
      if (!added.add(name)) {
        hasDuplicates = true
        var number = 0
        val matcher = pattern.matcher(name)
        if (matcher.matches()) {
          name = matcher.group(1)
          number = StringUtil.parseInt(matcher.group(2), number)
        }
        name = String.format(stringFormat, name, number + 1)
        result[i] = name
      }
    }
  } while (hasDuplicates)
  return result
}

@Throws(ConfigurationException::class)
fun checkDuplicatingToolchainNames(allNames: List<String>) {
  val uniqueNames = HashSet<String>()
  // Insertion order keeps the repeated names in first-seen order, each listed once.
  val duplicatingNames = linkedSetOf<String>()
  for (it in allNames) {
    if (!uniqueNames.add(it)) {
      duplicatingNames.add(it);
    }
  }

  if (duplicatingNames.isNotEmpty()) {
    val isPlural = duplicatingNames.size > 1
    // The bundle key switches between singular and plural wording.
    val key = if (isPlural) "cpp.toolchains.error.duplicates.exist" else "cpp.toolchains.error.duplicate.exists"
    throw ConfigurationException(ToolchainsBundle.message(key, StringUtil.join(duplicatingNames, { "'$it'" }, ", ")))
  }
}
