/*
 * Turns one trimmed line of make output into a lazy sequence of lex results. A line can be a
 * directory entry or exit message from make, a make service or error message, or shell text that
 * is split into separate commands. Each shell command is first checked for a cd-style directory
 * change, which is pushed onto a per-line directory stack. Other commands go through the chained
 * command-line preprocessors and are classed as compilation commands, lexer warnings or other
 * commands. When the line ends, every directory pushed while reading it is reported as left.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.io.FileUtilRt
import com.jetbrains.cidr.cpp.makefile.io.MkEnvironmentAwarePathMapper
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedAsmCompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedCompilationCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedCompilationOrLinkCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedLinkCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedRegularCommand
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.asm.MkAsmSupport
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.automake.MkAutomakeVpathMacroSupport
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.compilerWrappers.MkCcacheSupport
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.compilerWrappers.MkLibtoolSupport
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.MkRawCommand
import com.jetbrains.cidr.cpp.makefile.util.command.toParsedArgs
import com.jetbrains.cidr.cpp.toolchains.CPPCompilerSwitchesUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches.Format
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
import java.nio.file.Path
import java.util.ArrayDeque
import org.intellij.lang.annotations.Language

/**
 * compilerResolver defaults to OCCompilerResolver's resolve and can be replaced. The class also
 * maps paths between the local and the environment form, which is why preprocessors are given this
 * instance.
 */
internal class MkProjectModelLexer(
  private val localProjectDirectory: Path,
  override val environment: CPPEnvironment,
  override val compilerResolver: (Path, CidrToolEnvironment) -> OCCompilerKind = OCCompilerResolver.Companion::resolve
) : MkCompilerResolutionCapable, MkEnvironmentAwarePathMapper {
  /**
   * The list is lazy because the preprocessors take pathFactory and this, which must be fully
   * built first. Libtool is unwrapped before ccache, and ccache before the assembler check and
   * the automake VPATH handling.
   */
  private val commandLinePreprocessors: List<MkCommandLinePreprocessor> by lazy {
    listOf(
      MkLibtoolSupport(pathFactory),
      MkCcacheSupport(pathFactory),
      MkAsmSupport(this),
      MkAutomakeVpathMacroSupport(localProjectDirectory, this)
    )
  }

  /**
   * Holds the exact names that count as a compiler when compared with a command's first argument.
   * It is built from the toolchain's custom C and C++ compiler paths. If neither is set, the list
   * is empty and only the later heuristics can match.
   */
  private val compilers: List<String> by lazy {
    val cCompiler = environment.toolchain.customCCompilerPath
    val cxxCompiler = environment.toolchain.customCXXCompilerPath
    val compilers = mutableListOf<String>()

    fun compilerNames(toolchainCompiler: String) {
      // For each supported separator, this adds the full path in that separator's form and the
      // last path component. For example, with only '/', the path /usr/bin/gcc adds "/usr/bin/gcc"
      // and "gcc".
      for (separator in environment.supportedFileSeparators) {
        compilers += FileUtilRt.toSystemDependentName(toolchainCompiler, separator)
        compilers += FileUtilRt.splitPath(toolchainCompiler, separator).last()
      }
    }

    if (cCompiler != null) {
      compilerNames(cCompiler)
    }

    if (cxxCompiler != null) {
      compilerNames(cxxCompiler)
    }

    // Removes repeats, such as a base name shared by the C and C++ compilers or produced by more
    // than one separator.
    compilers.distinct()
  }

  /**
   * Sets how raw commands are split into arguments in preprocessCommand. MinGW always uses
   * bash-style splitting.
   */
  override val flagsFormat: Format
    get() =
      if (environment.isMinGW) Format.BASH_SHELL
      else CPPCompilerSwitchesUtil.getFlagsFormat(environment)

  /**
   * The work is lazy: nothing is matched until the sequence is iterated. The require check
   * therefore throws on iteration, not on this call. The checks run in order and stop at the first
   * kind that matches, so a line matching both a directory pattern and a service pattern yields
   * only the directory event.
   */
  internal fun lex(
    @Language("sh") trimmedLine: String,
    directoryStack: List<MkParsedArg>
  ): Sequence<MkProjectModelLexResult> {
    return sequence {
      require(!trimmedLine.endsWith('\n')) { "The line shouldn't terminate with a newline: $trimmedLine" }
      if (parseDirectoryChange(trimmedLine)) return@sequence
      if (parseServiceMessage(trimmedLine)) return@sequence
      parseShellSyntax(trimmedLine, directoryStack)
    }
  }

  /**
   * Only service and error messages are recognised here. Any other stderr line gives an empty
   * sequence.
   */
  internal fun lexStderr(
    @Language("sh") trimmedLine: String
  ): Sequence<MkProjectModelLexResult> {
    return sequence {
      require(!trimmedLine.endsWith('\n')) { "The line shouldn't terminate with a newline: $trimmedLine" }
      parseServiceMessage(trimmedLine)
    }
  }

  /**
   * Yields at most one result and returns true only after yielding it. The lateinit variable is
   * read only after the consumer has set it, which happens only on a successful match.
   */
  private suspend fun SequenceScope<MkProjectModelLexResult>.parseDirectoryChange(
    @Language("sh") trimmedLine: String
  ): Boolean {
    lateinit var directory: String
    // matchEntire means the whole line must match, not just part of it.
    if (MkMakeOutputParserUtils.ENTERING_DIRECTORY_PATTERN.withGroupValueIfMatches(trimmedLine, "enteringDirectory") {
        directory = it
      }) {
      yield(MkProjectModelLexResult.EnteringDirectory(MkParsedArg(directory)))
      return true
    }
    if (MkMakeOutputParserUtils.LEAVING_DIRECTORY_PATTERN.withGroupValueIfMatches(trimmedLine, "leavingDirectory") {
        directory = it
      }) {
      yield(MkProjectModelLexResult.LeavingDirectory(MkParsedArg(directory)))
      return true
    }
    // The two unknown-directory patterns use containsMatchIn, so a match anywhere in the line is
    // enough.
    if (MkMakeOutputParserUtils.ENTERING_UNKNOWN_PATTERN.containsMatchIn(trimmedLine)) {
      yield(MkProjectModelLexResult.EnteringUnknownDirectory)
      return true
    }
    if (MkMakeOutputParserUtils.LEAVING_UNKNOWN_PATTERN.containsMatchIn(trimmedLine)) {
      yield(MkProjectModelLexResult.LeavingUnknownDirectory)
      return true
    }
    return false
  }

  private suspend fun SequenceScope<MkProjectModelLexResult>.parseServiceMessage(
    @Language("sh") trimmedLine: String
  ): Boolean {
    lateinit var message: String
    lateinit var target: String
    if (MkMakeOutputParserUtils.MAKE_SERVICE_MESSAGE.withGroupValueIfMatches(trimmedLine, "message") { message = it }) {
      yield(MkProjectModelLexResult.MkMakeServiceMessage(message))
      return true
    }
    if (MkMakeOutputParserUtils.MAKE_ERROR.withGroupValueIfMatches(trimmedLine, "message") { message = it }) {
      yield(MkProjectModelLexResult.MkMakeError(message))
      return true
    }
    // A fatal error is refined into a no-rule-to-make-target result when the second pattern also
    // matches the whole line and supplies a target. Otherwise it stays a generic fatal error.
    if (MkMakeOutputParserUtils.MAKE_FATAL_ERROR.withGroupValueIfMatches(trimmedLine, "message") { message = it }) {
      yield(
        if (MkMakeOutputParserUtils.MAKE_FATAL_ERROR_NO_RULE_TO_MAKE_TARGET.withGroupValueIfMatches(
            trimmedLine,
            "target"
          ) { target = it })
          MkProjectModelLexResult.MkNoRuleToMakeTarget(message, target)
        else
          MkProjectModelLexResult.MkMakeFatalError(message)
      )
      return true
    }
    return false
  }

  private suspend fun SequenceScope<MkProjectModelLexResult>.parseShellSyntax(
    @Language("sh") trimmedLine: String,
    directoryStack: List<MkParsedArg>
  ): Boolean {
    // The stack lives for this one line only. push and peek work on its head, so the head is the
    // most recently entered directory.
    val localDirectoryStack = ArrayDeque<MkParsedArg>()

    for (commandLine in MkMakeOutputParserUtils.processMakeOutput(trimmedLine)) {
      // Relative cd targets are resolved against, in order: the newest local entry, the first
      // element of the caller's stack, and finally the project directory in environment form.
      val directory = localDirectoryStack.peek()
        ?: directoryStack.firstOrNull()
        ?: localProjectDirectory.toEnvPath()

      val nonMakeDirectoryChange = commandLine.tryMatchDirectoryChange(directory)

      if (nonMakeDirectoryChange != null) {
        yield(nonMakeDirectoryChange)
        // Only EnteringDirectory is pushed. Untrackable changes are yielded but leave the stack
        // unchanged, so later commands keep the previous directory.
        if (nonMakeDirectoryChange is MkProjectModelLexResult.EnteringDirectory) {
          localDirectoryStack.push(nonMakeDirectoryChange.directoryPath)
        }
        // Directory-change commands are never passed to the preprocessors.
        continue
      }

      // The local directory stack takes precedence over the outer one.
      for (preprocessorResult in preprocessCommand(commandLine, localDirectoryStack + directoryStack)) {
        // Assembler and link commands become OtherCommand. Compilation and compile-or-link
        // commands keep their preprocessed args. Regular commands go through the tryMatchCommand
        // heuristic.
        val lexResult = when (preprocessorResult) {
          is MkPreprocessedAsmCompilationCommand -> MkProjectModelLexResult.OtherCommand

          is MkPreprocessedCompilationCommand ->
            MkProjectModelLexResult.MkCompilationCommand(preprocessorResult.args)

          is MkPreprocessedLinkCommand -> MkProjectModelLexResult.OtherCommand

          is MkPreprocessedCompilationOrLinkCommand ->
            MkProjectModelLexResult.MkCompilationCommand(preprocessorResult.args)

          is MkPreprocessedRegularCommand ->
            tryMatchCommand(preprocessorResult.args) ?: MkProjectModelLexResult.OtherCommand

          is MkCommandLinePreprocessorResult.MkCommandLinePreprocessorWarning ->
            MkProjectModelLexResult.MkLexerWarning(preprocessorResult.message)
        }
        // One result is yielded for each preprocessor result, so a single shell command can
        // produce several results.
        yield(lexResult)
      }
    }

    // Iteration starts at the head, so leaving events come newest first. For example, "cd a && cd
    // b && cc x.c" pushes a and then b (b resolved against a), then yields Leaving b followed by
    // Leaving a.
    for (directory in localDirectoryStack) {
      yield(MkProjectModelLexResult.LeavingDirectory(directory))
    }

    return true
  }

  /**
   * Returns true only when the whole line matches and the named group took part in the match. The
   * consumer is called with the group text before true is returned.
   */
  private fun Regex.withGroupValueIfMatches(
    line: CharSequence,
    groupName: String,
    groupValueConsumer: (String) -> Unit = {}
  ): Boolean {
    val groupValue = matchEntire(line)?.groups?.get(groupName)?.value ?: return false
    return true.also {
      groupValueConsumer(groupValue)
    }
  }

  /**
   * Splits the raw command with flagsFormat, then hands the args, the preprocessor list and the
   * directory stack to fold.
   */
  private fun preprocessCommand(command: MkRawCommand, directoryStack: List<MkParsedArg>): Sequence<MkCommandLinePreprocessorResult> =
    fold(commandLinePreprocessors, command.toParsedArgs(flagsFormat), directoryStack)

  /**
   * Checks run from the most direct to the weakest evidence, and the first one that passes accepts
   * the command.
   */
  private fun tryMatchCommand(args: List<MkParsedArg>): MkProjectModelLexResult.MkCompilationCommand? {
    if (args.isEmpty()) {
      return null
    }

    // 0. If the binary matches any known compiler's name, we take it as a definite match.
    compilers.forEach { compiler ->
      if (args[0].value == compiler) {
        // This is exact string equality. A first argument of gcc-12 matches only if that exact
        // name or path is in compilers.
        return MkProjectModelLexResult.MkCompilationCommand(args)
      }
    }

    // We can only handle the commands with at least two args.
    if (args.size == 1) {
      // A lone executable that is not a listed compiler is never accepted.
      return null
    }

    // 1. If the executable is resolved to an OCCompiler, it's a true compiler.
    if (isCompilerInvocation(args, environment)) {
      return MkProjectModelLexResult.MkCompilationCommand(args)
    }

    // 2. Any essential flag is enough.
    if (args.asSequence().map(MkParsedArg::value).any { it matches ESSENTIAL_FLAGS_PATTERN }) {
      // matches tests the whole argument, and every argument is checked, including the first. For
      // example, -std=c++17 anywhere is enough.
      return MkProjectModelLexResult.MkCompilationCommand(args)
    }
    // 3. We count how many flags of interest it has
    val flagsOfInterestCount = args
      .asSequence()
      .map(MkParsedArg::value)
      .count { it matches FLAGS_OF_INTEREST_PATTERN }

    // and accept it if it has more than two
    if (flagsOfInterestCount >= FLAGS_OF_INTEREST_THRESHOLD) {
      // For example, tool -DFOO -Iinc -O2 has three flags of interest and is accepted, while tool
      // -DFOO -Iinc has two and gives null.
      return MkProjectModelLexResult.MkCompilationCommand(args)
    }

    return null
  }

  /**
   * Returns null when the command is not a directory change at all. Every other outcome is either
   * a resolved EnteringDirectory or MkUntrackableDirectoryChange.
   */
  private fun MkRawCommand.tryMatchDirectoryChange(envDirectoryStackHead: MkParsedArg?): MkProjectModelLexResult? {
    // This is a substring test on the whole command text, so pushd or popd anywhere makes the
    // command untrackable.
    if (UNTRACKABLE_DIRECTORY_CHANGE_PUSHD_POPD.any { it in value }) {
      return MkProjectModelLexResult.MkUntrackableDirectoryChange(this)
    }

    val envDirectory = MkParsedArg(
      MkMakeOutputParserUtils.DIRECTORY_CHANGE
        .matchEntire(value)
        ?.groups?.get("directory")
        ?.value ?: return null
    )

    // Targets that begin with a variable expansion, quoted or not, cannot be resolved here.
    // Examples are cd $(SRC) and cd "$DIR".
    if (UNTRACKABLE_DIRECTORY_CHANGE_TARGET_PREFIXES.any { envDirectory.value.startsWith(it) }) {
      return MkProjectModelLexResult.MkUntrackableDirectoryChange(this)
    }

    // Only the exact forms -, "-" and '-' are caught here.
    if (UNTRACKABLE_DIRECTORY_CHANGE_TARGETS.any { envDirectory.value == it }) {
      return MkProjectModelLexResult.MkUntrackableDirectoryChange(this)
    }

    if (envDirectory.isAbsolute) {
      LOGGER.debug { "make: Entering directory \"$envDirectory\" (absolute)..." }
      return MkProjectModelLexResult.EnteringDirectory(envDirectory)
    }

    if (envDirectoryStackHead != null) {
      // A relative target is resolved against the current head. For example, src under /work
      // becomes the resolved path of src in /work.
      val absoluteEnvDirectory = envDirectoryStackHead.resolve(envDirectory)
      LOGGER.debug {
        "make: Entering directory " +
        "\"$envDirectory\" (relative, resolved to \"$absoluteEnvDirectory\")..."
      }
      return MkProjectModelLexResult.EnteringDirectory(absoluteEnvDirectory)
    }

    // A relative change with no directory to resolve it against cannot be tracked.
    return MkProjectModelLexResult.MkUntrackableDirectoryChange(this)
  }

  private companion object {
    private val LOGGER = Logger.getInstance(MkProjectModelLexer::class.java)

    private val UNTRACKABLE_DIRECTORY_CHANGE_PUSHD_POPD = arrayOf(
      MkMakeOutputParserUtils.PUSHD, MkMakeOutputParserUtils.POPD
    )

    private val UNTRACKABLE_DIRECTORY_CHANGE_TARGET_PREFIXES = arrayOf(
      "$", "\"$"
    )

    private val UNTRACKABLE_DIRECTORY_CHANGE_TARGETS = arrayOf(
      "-", "\"-\"", "'-'"
    )

    @Language("RegExp")
    private val FLAGS_OF_INTEREST = arrayOf(
      // Regex are lexicographically ordered
      "-D.+",      // define
      "-I.+",      // include
      "-O\\d+",    // optimization levels
      "-Ofast",    // optimization level
      "-Og",       // optimization level
      "-Os",       // optimization level
      "-W.+",      // warning

      "/D.+",      // define
      "/Fa",       // assembly listing
      "/I.+",      // include
      "/O1",       // optimization level
      "/O2",       // optimization level
      "/Ob",       // optimization level
      "/Od",       // optimization level
      "/Og",       // optimization level
      "/Oi",       // optimization level
      "/Os",       // optimization level
      "/Ot",       // optimization level
      "/Ox",       // optimization level
      "/Oy",       // optimization level
      "/TC",       // language specifier
      "/TP",       // language specifier
      "/Tc",       // language specifier
      "/Tp",       // language specifier
      "/Wall",     // warning level
      "/nologo"    // no copyright message
    )

    /**
     * The alternation is anchored, so a whole argument must match one entry. -O2 matches but a
     * bare -O does not. -W.+ also matches -Wall, which is an essential flag as well.
     */
    private val FLAGS_OF_INTEREST_PATTERN = "^(?:${FLAGS_OF_INTEREST.joinToString("|")})$".toRegex()

    /**
     * The count must reach this value; two flags of interest are not enough.
     */
    private const val FLAGS_OF_INTEREST_THRESHOLD = 3

    @Language("RegExp")
    private val ESSENTIAL_FLAGS = arrayOf(
      // Regex are lexicographically ordered
      "-Wall",            // To enable all warnings
      "-Wnoexcept",       // To enable warnings about noexcept functions
      "-ansi",            // To specify the C/C++ standard
      "-fPIE",            // To enable PIE
      "-fno-rtti",        // To disable RTTI
      "-fpie",            // To enable PIE
      "-fsyntax-only",    // To check for syntax and semantic errors without compiling
      "-gdwarf",          // To generate debug information in DWARF format
      "-isystem",         // To specify system include directories
      "-nostdinc",        // To exclude standard system directories for include files
      "-nostdinc\\+\\+",  // To exclude C++ standard library include directories
      "-pthread",         // To enable POSIX threads support
      "-std=.+",          // To specify the C/C++ standard

      // MSVC only
      "/EH.*",            // To specify exception handling model
      "/Fd",              // To specify the debug information file name
      "/Fo",              // To specify the object file name
      "/Zs",              // Syntax check
      "/std:.+"           // To specify the C/C++ standard
    )

    /**
     * Also anchored. -isystem matches only the bare flag, not one with the path attached. /EH.*
     * matches /EH as well as /EHsc.
     */
    private val ESSENTIAL_FLAGS_PATTERN = "^(?:${ESSENTIAL_FLAGS.joinToString("|")})$".toRegex()
  }
}
