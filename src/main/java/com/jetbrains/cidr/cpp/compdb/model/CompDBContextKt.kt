/*
 * Replaces $NAME$ macros in a string: the three known names take the context's paths, and any
 * other name is looked up as a data id. A null input gives null, and an unresolved name becomes
 * DEFAULT_VALUE.
 */
@file:JvmName("CompDBContextKt")

package com.jetbrains.cidr.cpp.compdb.model

const val DEFAULT_VALUE: String = ""

// Matches macros written as $NAME$
private val MACRO_REGEX by lazy { Regex("""\${'$'}(?<MACRO>\w+?)\${'$'}""") }

fun expandInString(string: String?, context: CompDBContext): String? {
  if (string == null) return null

  // With projectDir "/p", the input "$PROJECT_DIR$/src" becomes "/p/src".
  return MACRO_REGEX.replace(string) { matchEntry ->
    val matchedValue = matchEntry.groups["MACRO"]?.value
    when (matchedValue) {
      CompDBContext.C_COMPILER_MACRO_NAME -> return@replace context.cCompilerPath
      CompDBContext.CXX_COMPILER_MACRO_NAME -> return@replace context.cxxCompilerPath
      CompDBContext.PROJECT_DIR_MACRO_NAME -> return@replace context.projectDir
    }

    // A match always fills the named group, so the value is present; "$FOO$" asks the context and
    // its parent for data id "FOO".
    val environmentValue = context.dataContext.getData(matchedValue!!)
    // A missing or non-string value gives DEFAULT_VALUE.
    return@replace environmentValue as? String ?: DEFAULT_VALUE
  }
}
