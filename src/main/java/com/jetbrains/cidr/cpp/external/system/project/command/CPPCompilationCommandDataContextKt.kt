@file:JvmName("CPPCompilationCommandDataContextKt")

package com.jetbrains.cidr.cpp.external.system.project.command

import com.jetbrains.cidr.cpp.project.command.CPPCommandDataContext
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable
import org.jetbrains.annotations.TestOnly
import kotlin.text.Regex

@NonNls
@NotNull
const val DEFAULT_VALUE = ""

/**
 * Lazy match so "$A$$B$" yields two macros, A and B, rather than one spanning both.
 */
private val MACRO_REGEX by lazy { Regex("""\$(?<MACRO>\w+?)\$""") }

@TestOnly
@Nullable
fun CPPCommandDataContext.expandInString(string: String?): String? {
  return string?.let { MACRO_REGEX.replace(it) { matchResult ->

    val macro = matchResult.groups["MACRO"]?.value
    // The three known macros come from fields; any other name is looked up in the data context,
    // and non-string or missing values become the empty default.
    when (macro) {
      "PROJECT_DIR" -> projectDir
      "C_COMPILER" -> cCompilerPath
      "CXX_COMPILER" -> cxxCompilerPath
      else -> dataContext.getData(macro!!) as? String
    } ?: DEFAULT_VALUE
  } }
}
