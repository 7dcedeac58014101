package com.jetbrains.cidr.packagemanager.commandline

/**
 * Collects the CMake usage that `vcpkg install` prints for the installed packages, e.g.
 *
 *     zlib provides CMake targets:
 *
 *       find_package(ZLIB REQUIRED)
 *       target_link_libraries(main PRIVATE ZLIB::ZLIB)
 *
 * A header line ("... provides CMake targets:", "... is compatible with built-in CMake targets:")
 * starts a section; its indented and blank lines (the CMake code) are kept in [lines]; the next
 * line that is neither ends it.
 */
class PackageProvidesTargetsStateMachine : ParserCommandLine {
  private enum class State { OUTSIDE, INSIDE }

  private val headerRegex = Regex("(provides CMake targets|is compatible with built-in CMake targets|provides pkg-config modules):\\s*$")
  private var state = State.OUTSIDE
  private var pending = ""

  val lines: MutableList<String> = mutableListOf()

  override fun parse(s: String) {
    // Output comes in pieces that need not end at a line end; an unfinished line waits for the rest.
    val text = pending + s.replace("\r\n", "\n")
    val parts = text.split("\n")
    pending = parts.last()
    parts.dropLast(1).forEach { acceptLine(it) }
  }

  private fun acceptLine(line: String) {
    if (headerRegex.containsMatchIn(line)) {
      state = State.INSIDE
      return
    }
    if (state == State.INSIDE) {
      if (line.isBlank() || line.first().isWhitespace()) lines.add(line.trimEnd())
      else state = State.OUTSIDE
    }
  }
}
