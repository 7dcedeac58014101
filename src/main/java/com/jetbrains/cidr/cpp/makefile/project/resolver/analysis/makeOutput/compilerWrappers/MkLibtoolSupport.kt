/*
 * Finds libtool runs in parsed make output and replaces each with the command that libtool wraps,
 * labelled by libtool mode. preprocess passes every result that is not a command through
 * unchanged. preprocessImpl checks whether the arguments start with libtool itself, or with a
 * shell running a libtool script, and removes that prefix. processLibtoolArguments then reads the
 * libtool options, yields warnings for anything it does not recognise, and yields at most one
 * labelled subcommand. Any other command is yielded as it was, and since every result is a lazy
 * sequence, nothing runs until the consumer iterates.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.compilerWrappers

import com.jetbrains.cidr.cpp.io.CPPPathFactory
import com.jetbrains.cidr.cpp.io.getPathOrNull
import com.jetbrains.cidr.cpp.makefile.MakefileBundle
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessor
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.MkCommandLinePreprocessorResult
import com.jetbrains.cidr.cpp.makefile.util.command.MkCommandTerminatorType
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArgs
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArgsEx

/**
 * pathFactory is the only state; it turns argument strings into paths for the executable-name
 * checks at the bottom.
 */
class MkLibtoolSupport(
  private val pathFactory: CPPPathFactory,
) : MkCommandLinePreprocessor {

  /**
   * Warnings and other non-command results from earlier preprocessors are forwarded as they are,
   * so they keep their place in the output order.
   */
  override fun preprocess(
    input: MkCommandLinePreprocessorResult,
    directoryStack: List<MkParsedArg>,
  ): Sequence<MkCommandLinePreprocessorResult> {
    return sequence {
      if (input is MkCommandLinePreprocessorResult.MkPreprocessedCommand) {
        yieldAll(preprocessImpl(input))
      } else {
        yield(input)
      }
    }
  }

  private fun preprocessImpl(input: MkCommandLinePreprocessorResult.MkPreprocessedCommand)
  : Sequence<MkCommandLinePreprocessorResult> {
    return sequence {
      val args = input.args
      if (isLibtoolInvocation(args)) {
        // args[0] is the libtool executable, so libtool's own arguments start at index 1 and
        // args[0] is the name checked for doltcompile.
        val firstIndexOfLibtoolArgs = 1

        // doltcompile always runs libtool in compile mode
        val libtoolArguments = if (isDoltcompile(args[firstIndexOfLibtoolArgs - 1].value)) {
          // The synthetic option lets the option scan set the mode, so "doltcompile gcc -c a.c"
          // becomes "--mode=compile gcc -c a.c" and yields a compilation command "gcc -c a.c".
          listOf(MkParsedArg("--mode=compile")) + args.subList(firstIndexOfLibtoolArgs, args.size)
        } else {
          args.subList(firstIndexOfLibtoolArgs, args.size)
        }

        processLibtoolArguments(libtoolArguments, args.startTerminator, args.endTerminator)
        // Returning here keeps the original libtool command from also being yielded below.
        return@sequence
      }
      if (isLibtoolScriptInvocation(args)) {
        // args[0] is the shell and args[1] the script, so for "sh ./libtool --mode=link gcc -o x"
        // the scan starts at "--mode=link".
        val firstIndexOfLibtoolArgs = 2

        val libtoolArguments = if (isDoltcompile(args[firstIndexOfLibtoolArgs - 1].value)) {
          listOf(MkParsedArg("--mode=compile")) + args.subList(firstIndexOfLibtoolArgs, args.size)
        } else {
          args.subList(firstIndexOfLibtoolArgs, args.size)
        }

        processLibtoolArguments(libtoolArguments, args.startTerminator, args.endTerminator)
        return@sequence
      }
      yield(input)
    }
  }

  /**
   * As a suspend extension on the caller's SequenceScope, it yields warnings and the subcommand
   * straight into the sequence built by preprocessImpl, in the order they are found.
   */
  private suspend fun SequenceScope<MkCommandLinePreprocessorResult>.processLibtoolArguments(
    argv: List<MkParsedArg>,
    startTerminator: MkCommandTerminatorType,
    endTerminator: MkCommandTerminatorType,
  ) {
    var libtoolMode: String? = null
    var libtoolTag: String? = null
    var libtoolWarningCategory: String? = null
    var libtoolArgumentsSeen = false

    // Set by a separate option such as "--mode", so that the next argument is taken as its value
    // whatever it looks like; that value is added neither to libtoolOptions nor to the subcommand.
    var expectingLibtoolModeValue = false
    var expectingLibtoolTagValue = false
    var expectingLibtoolWarningCategoryValue = false

    val libtoolOptions = mutableListOf<MkParsedArg>()

    val subcommand = mutableListOf<MkParsedArg>()

    for ((argIndex, arg) in argv.withIndex()) {
      if (expectingLibtoolModeValue) {
        libtoolMode = arg.value
        expectingLibtoolModeValue = false
      } else if (expectingLibtoolTagValue) {
        libtoolTag = arg.value
        expectingLibtoolTagValue = false
      } else if (expectingLibtoolWarningCategoryValue) {
        libtoolWarningCategory = arg.value
        expectingLibtoolWarningCategoryValue = false
      } else if (arg.isCommandLineOption() && !libtoolArgumentsSeen) {
        libtoolOptions.add(arg)

        if (arg.isLibtoolMode()) {
          libtoolMode = arg.libtoolMode
        }
        if (arg.value == "--finish") {
          libtoolMode = "finish"
        }
        if (arg.value == "--mode") {
          expectingLibtoolModeValue = true
        }

        if (arg.isLibtoolTag()) {
          libtoolTag = arg.libtoolTag
        }
        if (arg.value == "--tag") {
          expectingLibtoolTagValue = true
        }

        if (arg.isLibtoolWarningCategory()) {
          libtoolWarningCategory = arg.libtoolWarningCategory
        }
        if (arg.value == "-W" || arg.value == "--warnings") {
          expectingLibtoolWarningCategoryValue = true
        }
      } else if (argIndex == 0 && arg.isKnownLibtoolModeOrUniqueAbbreviation()) {
        libtoolMode = arg.libtoolMode
      } else if (!libtoolArgumentsSeen) {
        // The first argument that is neither an option nor a mode word starts the subcommand, and
        // the flag stays set for the rest of the loop.
        libtoolArgumentsSeen = true
        if (arg.isEndOfOptions()) {
          continue
        }
      }
      // Once the first non-option argument is seen, it and everything after it form the wrapped
      // command; a bare "--" separator before it is dropped, so "libtool --mode=compile -- gcc -c
      // a.c" yields "gcc -c a.c".
      if (libtoolArgumentsSeen) {
        subcommand.add(arg)
      }
    }

    // All unrecognised options are reported together in one warning that quotes both them and the
    // full argument list.
    val unknownOptions = libtoolOptions.asSequence().filterNot { it.isKnownLibtoolOption() }.toList()
    if (unknownOptions.isNotEmpty()) {
      val s = MakefileBundle.message(
        "makefile.libtool.unknown.options",
        MkParsedArgs.getRawCommand(unknownOptions),
        MkParsedArgs.getRawCommand(argv),
      )
      val warning = MkCommandLinePreprocessorResult.MkCommandLinePreprocessorWarning(s)
      yield(warning)
    }

    // An empty argv gives no warning. Options alone give one only when none of them is listed in
    // LIBTOOL_MODELESS_OPTIONS.
    if (libtoolMode == null && (
        subcommand.isNotEmpty() ||
          libtoolOptions.isNotEmpty() && libtoolOptions.all { it.value !in LIBTOOL_MODELESS_OPTIONS }
        )
    ) {
      val s = MakefileBundle.message("makefile.libtool.mode.not.set", MkParsedArgs.getRawCommand(argv))
      val warning = MkCommandLinePreprocessorResult.MkCommandLinePreprocessorWarning(s)
      yield(warning)
    }

    if (libtoolMode != null && !libtoolMode.isKnownLibtoolMode()) {
      val s = MakefileBundle.message("makefile.libtool.unknown.mode", libtoolMode, MkParsedArgs.getRawCommand(argv))
      val warning = MkCommandLinePreprocessorResult.MkCommandLinePreprocessorWarning(s)
      yield(warning)
    }

    if (libtoolTag != null && !libtoolTag.isKnownLibtoolTag()) {
      val s = MakefileBundle.message("makefile.libtool.unknown.tag", libtoolTag, MkParsedArgs.getRawCommand(argv))
      val warning = MkCommandLinePreprocessorResult.MkCommandLinePreprocessorWarning(s)
      yield(warning)
    }

    if (libtoolWarningCategory != null && !libtoolWarningCategory.isKnownLibtoolWarningCategory()) {
      val s = MakefileBundle.message(
        "makefile.libtool.unknown.warning.category",
        libtoolWarningCategory,
        MkParsedArgs.getRawCommand(argv),
      )
      val warning = MkCommandLinePreprocessorResult.MkCommandLinePreprocessorWarning(s)
      yield(warning)
    }

    // With only options present there is nothing to yield, but any warnings above have already
    // been emitted.
    if (subcommand.isEmpty()) {
      return
    }
    val subcommandEx = MkParsedArgsEx(subcommand, startTerminator, endTerminator)
    // "finish" yields nothing. A null or unrecognised mode yields a regular command, and compile
    // mode with tag "ASM" yields an assembler compilation instead of a C/C++ one.
    when (libtoolMode) {
      "finish" -> {
        // do nothing
      }
      "link" -> {
        yield(MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedLinkCommand(subcommandEx))
      }
      "compile" -> {
        if (libtoolTag == "ASM") {
          yield(MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedAsmCompilationCommand(subcommandEx))
        } else {
          yield(MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedCompilationCommand(subcommandEx))
        }
      }
      else -> {
        yield(MkCommandLinePreprocessorResult.MkPreprocessedCommand.MkPreprocessedRegularCommand(subcommandEx))
      }
    }
  }

  /**
   * Only the first argument is checked, after it has been converted to a path.
   */
  private fun isLibtoolInvocation(list: List<MkParsedArg>): Boolean =
    list.isNotEmpty() && isLibtool(list[0].value)

  /**
   * Both the shell and the script must be recognised. A single-argument list fails the size check
   * before any path lookup.
   */
  private fun isLibtoolScriptInvocation(list: List<MkParsedArg>): Boolean =
    list.size >= 2 &&
    isKnownShell(list[0].value) &&
    isLibtoolScript(list[1].value)

  private fun isKnownShell(value: String): Boolean {
    // Arguments that the path factory cannot turn into a path are treated as non-matching rather
    // than raising an error; the three helpers below do the same.
    val path = pathFactory.getPathOrNull(value) ?: return false
    return path.isKnownShell()
  }

  private fun isLibtoolScript(value: String): Boolean {
    val path = pathFactory.getPathOrNull(value) ?: return false
    return path.isLibtoolScript()
  }

  private fun isLibtool(value: String): Boolean {
    val path = pathFactory.getPathOrNull(value) ?: return false
    return path.isLibtool()
  }

  private fun isDoltcompile(value: String): Boolean {
    val path = pathFactory.getPathOrNull(value) ?: return false
    return path.isDoltcompile()
  }
}
