package com.jetbrains.cidr.packagemanager.commandline

import com.intellij.openapi.progress.ProgressIndicator

/**
 * Shows the progress git prints with --progress, e.g. "Receiving objects:  45% (450/1000), 1.20 MiB"
 * gives the text "Receiving objects" and the fraction 0.45.
 */
class GitProgressParser(private val indicator: ProgressIndicator) : ParserCommandLine {
  companion object {
    val gitProgressRegex = Regex("([A-Za-z][A-Za-z ]*):\\s+(\\d{1,3})%")
  }

  override fun parse(s: String) {
    // git rewrites one line with carriage returns, so the last report in the text counts.
    val result = gitProgressRegex.findAll(s).lastOrNull() ?: return
    indicator.text = result.groupValues[1].trim()
    indicator.fraction = result.groupValues[2].toInt().coerceAtMost(100) / 100.0
  }
}
