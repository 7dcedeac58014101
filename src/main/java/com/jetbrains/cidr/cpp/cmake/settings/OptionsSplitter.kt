package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.cidr.cpp.cmake.presets.Preset

/** Splits options given in one string into a list by spaces.
 * However, it joins the generator, build directory, source directory and preset options
 * with their values into one option with a space, because these options form a logical unit.
 */
object OptionsSplitter : Function1<String, ArrayList<String>> {
  override operator fun invoke(line: String): ArrayList<String> {
    // Empty input yields an empty list.
    val defaultSplit = ParametersListUtil.DEFAULT_LINE_PARSER.`fun`(line)
    val customSplit = ArrayList<String>()

    var skipNext = false
    for (i in defaultSplit.indices) {
      // This token was already merged into the previous option.
      if (skipNext) {
        skipNext = false
        continue
      }
      val option = defaultSplit[i]
      // A paired flag merges with the next token: "-G Ninja -DX=1" gives ["-G Ninja", "-DX=1"]. A
      // trailing flag with no value stays alone.
      if (i + 1 < defaultSplit.size &&
          (option == "-B" || option == "-S" ||
           option == "-G" || option == Preset.presetOption)) {
        customSplit += option + ' ' + defaultSplit[i + 1]
        skipNext = true
      }
      else {
        customSplit += option
      }
    }

    return customSplit
  }
}
