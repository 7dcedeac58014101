/*
 * Recognises libtool invocations and their arguments. Checks on a Path's file name pick out
 * libtool scripts, other libtool implementations and known shells. Extensions on MkParsedArg
 * recognise mode, tag and warning-category options and extract their values. Options of the form
 * --mode=, --tag= and -W/--warnings= are matched by whole-string regexes, whose named groups give
 * the value. The isKnown functions then test that value against fixed sets.
 */
@file:JvmName("MkLibtoolUtils")

package com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.makeOutput.compilerWrappers

import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import org.jetbrains.annotations.NonNls
import java.nio.file.Path

@NonNls
private const val DOLTCOMPILE = "doltcompile"

@NonNls
private val LIBTOOL_SHELL_SCRIPTS = linkedSetOf(
  "libtool",
  "doltlibtool",
  DOLTCOMPILE,
)

/**
 * This set holds every shell-script name plus the other implementations, so isLibtool is true
 * wherever isLibtoolScript is.
 */
@NonNls
private val LIBTOOL_IMPLEMENTATIONS = linkedSetOf(
  *LIBTOOL_SHELL_SCRIPTS.toTypedArray(),
  "jlibtool",
  "clibtool", "clibtool-shared", "clibtool-static",
  "dlibtool", "dlibtool-shared", "dlibtool-static",
  "rclibtool",
  "rdclibtool",
  "rdlibtool",
  "rlibtool",
  "slibtool", "slibtool-shared",
)

//
// Known mode command line arguments
//
@NonNls
const val LIBTOOL_MODE_COMPILE = "compile"
@NonNls
const val LIBTOOL_MODE_FINISH = "finish"
@NonNls
const val LIBTOOL_MODE_LINK = "link"

//
// Known libtool modes
//
@NonNls
private val KNOWN_LIBTOOL_MODES = linkedSetOf(
  "clean",
  LIBTOOL_MODE_COMPILE,
  "execute",
  LIBTOOL_MODE_FINISH,
  "install",
  LIBTOOL_MODE_LINK,
  "uninstall",
)

//
// General libtool command line argument
//
@NonNls
const val LIBTOOL_OPTION_FINISH = "--finish"
@NonNls
const val LIBTOOL_OPTION_MODE = "--mode"
@NonNls
const val LIBTOOL_OPTION_TAG = "--tag"
@NonNls
const val LIBTOOL_OPTION_WARNINGS = "--warnings"
@NonNls
const val LIBTOOL_OPTION_WARNINGS_SHORT = "-W"

//
// Modeless libtool command line arguments
//
@NonNls
val LIBTOOL_MODELESS_OPTIONS = linkedSetOf(
  "--config",
  "--features",
  "--help",
  "--help-all",
  "--version",
  "-h",
)

//
// All known libtool command line arguments
//
@NonNls
private val KNOWN_LIBTOOL_OPTIONS = linkedSetOf(
  *LIBTOOL_MODELESS_OPTIONS.toTypedArray(),
  "--debug",
  "--dry-run",
  LIBTOOL_OPTION_FINISH,
  LIBTOOL_OPTION_MODE,
  "--no-quiet", "--no-silent",
  "--no-verbose",
  "--no-warnings",
  "--preserve-dup-deps",
  "--quiet", "--silent",
  LIBTOOL_OPTION_TAG,
  "--verbose",
  LIBTOOL_OPTION_WARNINGS,
  LIBTOOL_OPTION_WARNINGS_SHORT,
  "-n",
  "-v",
)

//
// Known libtool tags
//
@NonNls
const val LIBTOOL_TAG_ASM = "ASM"

private val KNOWN_LIBTOOL_TAGS = linkedSetOf(
  LIBTOOL_TAG_ASM, "CC", "CXX",
  "GCJ",
  "F77", "FC",
  "GO",
  "RC",
  "disable-static",
)

//
// Known libtool warning categories
//
private val KNOWN_LIBTOOL_WARNING_CATEGORIES = linkedSetOf(
  "all", "none",
  "error",
)

//
// Syntactic elements
//
private val LIBTOOL_MODE = Regex("$LIBTOOL_OPTION_MODE=(?<mode>.+)")
private val LIBTOOL_TAG = Regex("$LIBTOOL_OPTION_TAG=(?<tag>.+)")
/**
 * Accepts "-Wall", "-W=all" and "--warnings=all", each giving category "all". A bare "--warnings"
 * does not match this regex.
 */
private val LIBTOOL_WARNINGS = Regex("(?:$LIBTOOL_OPTION_WARNINGS_SHORT=?|$LIBTOOL_OPTION_WARNINGS=)(?<category>.+)")

/**
 * Only the last path element is compared, so "/usr/bin/libtool" qualifies. A path with no file
 * name gives false.
 */
fun Path.isLibtoolScript(): Boolean = fileName?.toString()?.let { fileName -> fileName in LIBTOOL_SHELL_SCRIPTS } ?: false

fun Path.isLibtool(): Boolean = fileName?.toString()?.let { fileName -> fileName in LIBTOOL_IMPLEMENTATIONS } ?: false

/**
 * Says whether a path names the doltcompile script.
 */
fun Path.isDoltcompile(): Boolean = fileName?.toString()?.let { fileName -> fileName == DOLTCOMPILE } ?: false

fun MkParsedArg.isLibtoolMode() = LIBTOOL_MODE.matches(value)

fun String?.isKnownLibtoolMode() = this in KNOWN_LIBTOOL_MODES

/**
 * An abbreviation is accepted only when exactly one mode starts with it. "comp" gives true, while
 * "c" is a prefix of both "clean" and "compile" and gives false. An empty value is a prefix of all
 * seven modes, so it also gives false.
 */
fun MkParsedArg.isKnownLibtoolModeOrUniqueAbbreviation() =
  KNOWN_LIBTOOL_MODES.asSequence().filter { mode -> mode.startsWith(value) }.count() == 1

val MkParsedArg.libtoolMode: String?
  get() {
    // A full --mode= option yields its group text without checking it against the known modes.
    // Otherwise the first mode in set order that starts with the value is returned, so "c" gives
    // "clean" even though isKnownLibtoolModeOrUniqueAbbreviation rejects it.
    val result = LIBTOOL_MODE.matchEntire(value)
                 ?: return KNOWN_LIBTOOL_MODES.firstOrNull { mode -> mode.startsWith(value) }
    return result.groups["mode"]?.value
  }

fun MkParsedArg.isLibtoolTag() = LIBTOOL_TAG.matches(value)

fun String?.isKnownLibtoolTag() = this in KNOWN_LIBTOOL_TAGS

val MkParsedArg.libtoolTag: String?
  get() = LIBTOOL_TAG.matchEntire(value)?.groups?.get("tag")?.value

fun MkParsedArg.isLibtoolWarningCategory() = LIBTOOL_WARNINGS.matches(value)

fun String?.isKnownLibtoolWarningCategory() = this in KNOWN_LIBTOOL_WARNING_CATEGORIES

val MkParsedArg.libtoolWarningCategory: String?
  get() = LIBTOOL_WARNINGS.matchEntire(value)?.groups?.get("category")?.value

/**
 * Plain options must match the set exactly, but mode, tag and warning options match by form alone.
 * So "--tag=anything" counts as known even when the tag is not in KNOWN_LIBTOOL_TAGS.
 */
fun MkParsedArg.isKnownLibtoolOption() = value in KNOWN_LIBTOOL_OPTIONS ||
                                         isLibtoolMode() || isLibtoolTag() || isLibtoolWarningCategory()

@NonNls
private val KNOWN_SHELLS = linkedSetOf("sh", "bash", "dash", "ash", "ksh", "zsh")

/**
 * Whether the executable is a POSIX shell that can run a libtool script, judged by its file name.
 */
fun Path.isKnownShell(): Boolean = fileName?.toString()?.removeSuffix(".exe") in KNOWN_SHELLS
