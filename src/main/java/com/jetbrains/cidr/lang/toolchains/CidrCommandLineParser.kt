package com.jetbrains.cidr.lang.toolchains

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.util.concurrent.CompletableFuture

/**
 * One option of a compiler command line, with the values it takes; an input file is an option of its own, whose
 * value is the file.
 */
class CidrCommandLineOption(val name: String, val values: List<String>, val isInput: Boolean) {
  override fun toString(): String = if (isInput) name else (listOf(name) + values).joinToString(" ")
}

/**
 * Splits the arguments of a compiler (the compiler itself left out) into its options and input files.
 */
interface CidrCommandLineParser {
  /**
   * The options in the order of [switches]; the future fails with a [CidrCommandLineParserException] when they
   * cannot be split.
   */
  fun parse(compiler: OCCompilerKind, switches: List<String>): CompletableFuture<List<CidrCommandLineOption>>

  companion object {
    @JvmStatic
    fun getParser(project: Project): CidrCommandLineParser = DriverCommandLineParser
  }
}

/**
 * Splits the command line as the GCC and Clang drivers read it: an argument that starts with a dash is an option (an
 * option that takes its value as the next argument takes that argument with it), any other argument is an input.
 */
private object DriverCommandLineParser : CidrCommandLineParser {
  private val OPTIONS_WITH_SEPARATE_VALUE = setOf(
    "-o", "-x", "-I", "-D", "-U", "-L", "-l", "-F", "-T", "-u", "-e",
    "-include", "-imacros", "-isystem", "-iquote", "-idirafter", "-iprefix", "-iwithprefix", "-iwithprefixbefore",
    "-isysroot", "-MF", "-MT", "-MQ", "-Xclang", "-Xlinker", "-Xpreprocessor", "-Xassembler", "-arch", "-target",
    "-framework", "-aux-info", "-dumpbase", "-dumpdir",
  )

  override fun parse(compiler: OCCompilerKind, switches: List<String>): CompletableFuture<List<CidrCommandLineOption>> =
    try {
      CompletableFuture.completedFuture(split(switches))
    }
    catch (e: CidrCommandLineParserException) {
      CompletableFuture.failedFuture(e)
    }

  private fun split(switches: List<String>): List<CidrCommandLineOption> {
    val options = ArrayList<CidrCommandLineOption>()
    var index = 0
    while (index < switches.size) {
      val switch = switches[index]
      when {
        switch.length < 2 || !switch.startsWith("-") -> options += CidrCommandLineOption(switch, listOf(switch), true)
        switch in OPTIONS_WITH_SEPARATE_VALUE -> {
          if (index + 1 == switches.size) throw CidrInvalidSwitchException(switches, index)
          options += CidrCommandLineOption(switch, listOf(switches[++index]), false)
        }
        else -> options += CidrCommandLineOption(switch, emptyList(), false)
      }
      index++
    }
    return options
  }
}
