package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArgs
import org.intellij.lang.annotations.Language

/**
 * Wraps one parsed command line; every check below runs a regex over the raw command text rebuilt
 * from the args, so matches depend on that rebuilt spacing.
 */
internal data class MkCompilerInvocation(private val args: List<MkParsedArg>) {

  val isCompilation: Boolean get() = MkParsedArgs.getRawCommand(args).contains(GCC_COMPILATION_FLAG_PATTERN)

  @get:JvmName("hasSourceFiles")
  val hasSourceFiles: Boolean get() = MkParsedArgs.getRawCommand(args).contains(SOURCE_FILE_PATTERN)

  val isDependencyGeneration: Boolean get() = MkParsedArgs.getRawCommand(args).contains(GCC_DEPENDENCY_GENERATION_FLAGS_PATTERN)

  override fun toString(): String = MkParsedArgs.getRawCommand(args)

  private companion object {

    private const val GCC_COMPILATION_FLAG: String = "-c"

    // Needs horizontal whitespace before "-c" and a word boundary after, so "-c" as the first
    // token or inside "-cc" does not match, while "-c" at the end or before a space does.
    private val GCC_COMPILATION_FLAG_PATTERN: Regex = """\h+\Q$GCC_COMPILATION_FLAG\E\b""".toRegex()

    private const val GCC_PREPROCESSOR_OPTION_PREFIX: String = "-Wp,"

    private val GCC_DEPENDENCY_GENERATION_FLAGS: LinkedHashSet<String> = linkedSetOf(
      /* -M: Tell the preprocessor to output a rule suitable for make describing the dependencies of each object file */
      "-M",
      /* -MD: Like `-M` but the dependencies are written to files having names being based on the names of the output files */
      "-MD",
      /* -MF: When used with the driver options `-MD` or `-MMD`, `-MF` overrides the default dependency output file */
      "-MF",
      /* -MG: Treat missing header files as generated files and adds them to the dependency list without raising an error */
      "-MG",
      /* -MM: Like `-M` but do not mention header files that are found in system header directories, and omit
         predefined program-specific headers */
      "-MM",
      /* -MMD: Like `-MD` except mention user header files only, not system header files */
      "-MMD",
      /* -MP: Instructs CPP to add a phony target for each dependency other than the main file, which may be used to
         work around a `make` rule that does not exist and allow `make` to continue after deleting a header file */
      "-MP",
      /* -MQ: Same as `-MT` but quotes any characters which are special to Make */
      "-MQ",
      /* -MT: Change the target of the rule emitted by dependency generation */
      "-MT",
      "-MV")

    @Language("RegExp")
    private const val GCC_DEPENDENCY_GENERATION_FLAGS_PREFIX: String = """\h+(?:\Q$GCC_PREPROCESSOR_OPTION_PREFIX\E)?"""

    @Language("RegExp")
    private const val GCC_DEPENDENCY_GENERATION_FLAGS_SUFFIX: String = """,?\b"""

    // Alternation is tried in insertion order; since the suffix only needs a word boundary, "
    // -MMD" still matches via "-M", which is harmless for a yes/no test.
    private val GCC_DEPENDENCY_GENERATION_FLAGS_PATTERN: Regex = GCC_DEPENDENCY_GENERATION_FLAGS.joinToString(
      separator = "|", prefix = "$GCC_DEPENDENCY_GENERATION_FLAGS_PREFIX(?:", postfix = ")$GCC_DEPENDENCY_GENERATION_FLAGS_SUFFIX") { flag ->
      Regex.escape(flag)
    }.toRegex()

    private val SOURCE_FILE_EXTENSIONS: LinkedHashSet<String> = linkedSetOf(
      "C", "c", "cc", "cpp", "cxx", "h", "hh", "hpp", "hxx", "m", "mm", "S")

    // Letters, digits, underscore, hyphen or dot; no spaces, so quoted paths with spaces are not
    // recognised.
    private const val PATH_ENTRY: String = """[\w-.]+"""

    @Language("RegExp")
    private const val SOURCE_FILE_PREFIX: String = """\h+/?(?:$PATH_ENTRY/)*(?:$PATH_ENTRY\.)+"""

    @Language("RegExp")
    private const val SOURCE_FILE_SUFFIX: String = """\b"""

    private val SOURCE_FILE_PATTERN: Regex = SOURCE_FILE_EXTENSIONS.joinToString(
      separator = "|", prefix = "$SOURCE_FILE_PREFIX(?:", postfix = ")$SOURCE_FILE_SUFFIX") { extension ->
      Regex.escape(extension)
    }.toRegex()
  }
}
