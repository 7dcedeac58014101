/*
 * Feeds a fixed cmake help text to the parser and checks the options it extracts, then checks the
 * filter that keeps only configure-time options. Only the Options section is read and Generators
 * is ignored. Comma-separated forms on one line become separate entries sharing the text after
 * '='. A continuation line joins the description with a blank. The /? form and a repeated -S do
 * not appear in the result.
 */
package com.jetbrains.cidr.cpp.cmake.settings.completion

import com.jetbrains.cidr.cpp.cmake.settings.completion.CMakeHelpParser.CMakeOption
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CMakeHelpParserTest {
  @Test
  fun parsesOptionsSection() {
    val help = """
      Usage

        cmake [options] <path-to-source>

      Options
        -S <path-to-source>          = Explicitly specify a source directory.
        -D <var>[:<type>]=<value>, -D<var>=<value>
                                     = Create or update a cmake cache entry.
        --build=<dir>                = Build a project
                                       in a directory.
        --help,-h,/?                 = Print usage.
        -S <path-to-source>          = Repeated.

      Generators
        Ninja                        = Generates build.ninja files.
    """.trimIndent()
    // parseHelpOutput is a suspending call, so runBlocking drives it here.
    val options = runBlocking { CMakeHelpParser.parseHelpOutput(help) }
    // Each entry holds the name, the argument part exactly as written (including a leading blank),
    // and the description. --build= keeps its equals sign in the name.
    assertEquals(listOf(
      CMakeOption("-S", " <path-to-source>", "Explicitly specify a source directory."),
      CMakeOption("-D", " <var>[:<type>]=<value>", "Create or update a cmake cache entry."),
      CMakeOption("-D", "<var>=<value>", "Create or update a cmake cache entry."),
      CMakeOption("--build=", "<dir>", "Build a project in a directory."),
      CMakeOption("--help", "", "Print usage."),
      CMakeOption("-h", "", "Print usage."),
    ), options)
  }

  @Test
  fun blankOutputGivesNoOptions() {
    assertEquals(emptyList<CMakeOption>(), runBlocking { CMakeHelpParser.parseHelpOutput("  \n") })
  }

  @Test
  fun configureFilterDropsHelpAndNonConfigureModes() {
    // Of the five names, only -D and -G pass the filter; the help option and the build and script
    // modes are dropped.
    val kept = listOf("--help-full", "--build", "-P", "-D", "-G").map { CMakeOption(it, "") }
      .filter(CMakeOptionsCache.CONFIGURE_OPTIONS_FILTER).map { it.name }
    assertEquals(listOf("-D", "-G"), kept)
  }
}
