/*
 * Maps the arguments clang reports for a command line onto the IDE's command-line option types,
 * and pulls the missing-argument index and count out of a clang parse-error message. Both are
 * internal helpers for the clangd integration.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCommandLineArgument
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOptionClass
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineOption
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineOption.Type

/**
 * Input and unknown option classes decide the type directly. Any other class is classified by
 * option name, matched literally, so "std=" and "-std=" are listed separately. Names not listed
 * become UNKNOWN, and values pass through unchanged.
 */
internal fun ClangCommandLineArgument.toCidrOption(): CidrCommandLineOption = CidrCommandLineOption(
  when (optionClass) {
    ClangOptionClass.InputClass -> Type.INPUT
    ClangOptionClass.UnknownClass -> Type.UNKNOWN
    else -> when (name) {
      "o", "Fo", "output", "output=" -> Type.OUTPUT
      "x", "language=", "language", "Tc", "TC", "Tp", "TP" -> Type.LANGUAGE
      "std:", "std=", "std", "-std=", "--std=" -> Type.STD
      "D" -> Type.DEFINE
      "I", "iquote", "isystem", "idirafter", "isystem-after", "include", "include=", "include-directory", "include-directory=", "include-directory-after", "include-directory-after=" -> Type.INCLUDE
      else -> Type.UNKNOWN
    }
  }, values)


/**
 * The regex is built on first use and shared by all later calls.
 */
private val ERROR_REGEX by lazy(::clangCommandLineErrorRegex)

/**
 * Returns index to count only when the whole message matches and both named groups captured
 * digits; for example, captures "3" and "1" give 3 to 1. Otherwise it returns null.
 */
internal fun parseErrorMessage(message: String): Pair<Int, Int>? {
  val match = ERROR_REGEX.matchEntire(message) ?: return null
  val argIndex = match.groups["MissingArgIndex"] ?: return null
  val argCount = match.groups["MissingArgCount"] ?: return null
  return try {
    Integer.parseInt(argIndex.value) to Integer.parseInt(argCount.value)
  }
  catch (ex: NumberFormatException) {
    null
  }
}
