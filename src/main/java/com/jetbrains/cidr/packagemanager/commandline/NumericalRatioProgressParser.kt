/*
 * Turns output lines holding an N/M counter into progress updates: the text after the counter and
 * a completed fraction.
 */
package com.jetbrains.cidr.packagemanager.commandline

import com.intellij.openapi.progress.ProgressIndicator
import kotlin.math.max

class NumericalRatioProgressParser(private val indicator: ProgressIndicator) : ParserCommandLine {
  companion object {
    val numericalRatioRegex = Regex("\\d+/\\d+")
  }

  override fun parse(s: String) {
    val result = numericalRatioRegex.find(s)
    if (result != null) {
      val value = result.value
      val progress = value.split("/")
      // The current step counts as unfinished, so "3/10" gives 2/10 = 0.2, and max keeps "0/5" at
      // 0.
      val current = max(0, progress[0].toLong() - 1)
      val total = progress[1].toLong()
      indicator.text = s.substring(result.range.last + 1).trim()
      indicator.fraction = current / total.toDouble()
    }
  }
}
