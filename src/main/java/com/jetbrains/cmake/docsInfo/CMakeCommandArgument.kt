package com.jetbrains.cmake.docsInfo

/**
 * An argument of a documented command signature.
 */
sealed class CMakeCommandArgument {
  abstract val optional: Boolean
}

/**
 * A placeholder written as <name>: any value.
 */
class CMakeValueArgument(val name: String, override val optional: Boolean = false) : CMakeCommandArgument()

/**
 * A keyword with the arguments that follow it, as in "DESTINATION <dir>", or a bracketed group of
 * arguments without a keyword of its own (keyword null).
 */
class CMakeComplexArgument(val keyword: String?,
                           val additionalArguments: List<CMakeCommandArgument>,
                           override val optional: Boolean = false) : CMakeCommandArgument()

/**
 * An argument that may repeat, written with a trailing "...".
 */
class CMakeListArgument(val listType: CMakeCommandArgument, override val optional: Boolean = false) : CMakeCommandArgument()

/**
 * Alternatives separated by "|".
 */
class CMakeChoiceArgument(val options: List<CMakeCommandArgument>, override val optional: Boolean = false) : CMakeCommandArgument()
