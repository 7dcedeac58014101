package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.grammar

import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkMakeOutputParserUtils
import org.intellij.lang.annotations.Language

object MkMakefileSyntaxLexerConstants {
  val H_WHITESPACE = Regex("""\h+""")

  @Language("RegExp")
  private val COMMENT = """#.*"""

  val MAKE_COMMENT_PATTERN = Regex("""^\h*$COMMENT$""")

  @Language("RegExp")
  private val IDENTIFIER = """[^:#=\h]+"""

  // `=`, `?=`, `:=`, `+=`, `!=` and `::=`.
  @Language("RegExp")
  private val ASSIGNMENT = """(?:[?:+!]|::)?="""

  /**
   * Group 1 is the name and group 2 the value, so `CC := gcc` yields `CC` and `gcc`.
   */
  val MAKE_ASSIGNMENT_PATTERN = Regex("""^($IDENTIFIER)\h*$ASSIGNMENT\h*(.*)$""")

  // Assignments to the directory/file forms of automatic variables, e.g. `@D` or `<F`.
  val MAKE_AUTOMATIC_VARIABLE_PATTERN = Regex("""^[<?@%^*+][DF]\h*$ASSIGNMENT\h*.*$""")

  @Language("RegExp")
  private val FILE_EXTENSION = """\.(?:[A-Z]|[a-z]{1,7})"""

  @Language("RegExp")
  private val TARGET_PREREQS = """$IDENTIFIER(?:\h+$IDENTIFIER)*"""

  private val BUILTIN_SPECIAL_TARGETS = arrayOf(".PHONY", ".SUFFIXES", ".DEFAULT", ".PRECIOUS", ".INTERMEDIATE",
                                                ".SECONDARY", ".SECONDEXPANSION", ".DELETE_ON_ERROR", ".IGNORE",
                                                ".LOW_RESOLUTION_TIME", ".SILENT", ".EXPORT_ALL_VARIABLES",
                                                ".NOTPARALLEL", ".ONESHELL", ".POSIX")

  // The special target names, escaped and joined into regex alternatives.
  private val BUILTIN_SPECIAL_TARGET = BUILTIN_SPECIAL_TARGETS.asSequence().map { Regex.escape(it) }.joinToString("|")

  // `.x` or `.x.y` (old-fashioned suffix rules).
  @Language("RegExp")
  private val FILE_EXTENSION_OR_SUFFIX_RULE = """(?:$FILE_EXTENSION){1,2}"""

  @Language("RegExp")
  private val PATTERN_RULE = """(?:\(%\)|(?:$IDENTIFIER)?%(?:$IDENTIFIER)?)"""

  @Language("RegExp")
  private val PATTERN_RULES = """$PATTERN_RULE(?:\h+$PATTERN_RULE)*"""

  /**
   * Group 1 is the target and group 2 the optional prerequisites.
   */
  val MAKE_IMPLICIT_TARGET_PATTERN = Regex(
    // Match the string prefix.
    "^" +
    "(" +
      "$BUILTIN_SPECIAL_TARGET|" +
      "$FILE_EXTENSION_OR_SUFFIX_RULE|" +
      "$PATTERN_RULES" +
    ")" +
    // Match a single/double colon.
    """\h*::?\h*""" +
    // The prerequisites may be missing.
    "($TARGET_PREREQS)?" +
    """\h*""" +
    "(?:$COMMENT)?$")

  @Language("RegExp")
  private val TARGETS = """$IDENTIFIER(?:\h+$IDENTIFIER)*"""

  // A target doesn't have to have an associated recipe (see MAKE_RECIPE_PATTERN).
  val MAKE_TARGET_PATTERN = Regex("""^($TARGETS)\h*::?[^:#=]*(?:$COMMENT)?$""")

  /**
   * Matches e.g. `foo.o: CFLAGS += -O2`, which MAKE_TARGET_PATTERN rejects because it allows no
   * `=` after the colon.
   */
  val MAKE_TARGET_SPECIFIC_VARIABLE_PATTERN = Regex("""^$TARGETS\h*::?\h*$IDENTIFIER\h*$ASSIGNMENT\h*.*$""")
  /**
   * Only a leading tab marks a recipe; a line indented with spaces does not match.
   */
  val MAKE_RECIPE_PATTERN = Regex("""^\t.*$""")

  /**
   * Only spaces may precede the keyword, because a tab-led line is a recipe.
   */
  val MAKE_CONDITIONAL_PATTERN = Regex("""^ *(?:ifeq|ifneq|ifdef|ifndef|else|endif)\b.*$""")

  val MAKE_DEFINE_BEGIN = Regex("""^ *(?:define\h+$IDENTIFIER|override\h+define\h+$IDENTIFIER\h*$ASSIGNMENT)\h*$""")
  val MAKE_DEFINE_END = Regex("""^ *endef\h*$""")

  // `make` errors about a missing rule for a target; `%s` stands for the target name.
  @Language("RegExp")
  val MAKE_IGNORED_STDERR_LINES = "^[^:\\h]+" +
                                  "\\Q: *** No rule to make target \\E" +
                                  MkMakeOutputParserUtils.quotedString("%s") +
                                  "\\Q.  Stop.\\E$"

  val MAKE_IGNORED_STDOUT_LINES = Regex("""^Copyright \(C\) 20\d{2} Rocky Bernstein\.$""")
}
