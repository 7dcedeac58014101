package com.jetbrains.cidr.lang.toolchains

/**
 * Collects switches into [CidrCompilerSwitches]; also splits command line texts into switches.
 */
class CidrSwitchBuilder {
  private val mySwitches = mutableListOf<String>()

  /** Adds the switches as they are, without splitting or unquoting. */
  fun addAllRaw(switches: Collection<String>): CidrSwitchBuilder {
    mySwitches.addAll(switches)
    return this
  }

  fun build(): CidrCompilerSwitches = CidrCompilerSwitches(mySwitches.toList())

  companion object {
  /**
   * Splits [text] into separate arguments by the quoting rules of [format], removing the quotes and
   * escapes. An empty quoted argument (`''`, `""`) is kept as an empty string.
   */
  @JvmStatic
  fun parseArgs(text: String, format: CidrCompilerSwitches.Format): List<String> {
    if (format == CidrCompilerSwitches.Format.RAW) {
      return text.split(Regex("\\s+")).filter { it.isNotEmpty() }
    }
    val singleQuotes = format == CidrCompilerSwitches.Format.BASH_SHELL || format == CidrCompilerSwitches.Format.GCC_RESPONSE_FILE
    val escapeAll = singleQuotes
    val result = mutableListOf<String>()
    val current = StringBuilder()
    var inArg = false
    var quote: Char? = null
    var i = 0
    while (i < text.length) {
      val c = text[i]
      when {
        quote == '\'' -> if (c == '\'') quote = null else current.append(c)
        c == '\\' && i + 1 < text.length && (escapeAll && quote == null || text[i + 1] == '"' || quote == '"' && escapeAll && text[i + 1] in "\\$`") -> {
          current.append(text[i + 1])
          inArg = true
          i++
        }
        quote == '"' -> if (c == '"') quote = null else current.append(c)
        c == '"' || c == '\'' && singleQuotes -> {
          quote = c
          inArg = true
        }
        c.isWhitespace() -> {
          if (inArg) result += current.toString()
          current.setLength(0)
          inArg = false
        }
        else -> {
          current.append(c)
          inArg = true
        }
      }
      i++
    }
    if (inArg) result += current.toString()
    return result
  }
}

  /** Adds one switch as it is; a null switch adds nothing. */
  fun addSingleRaw(switch: String?): CidrSwitchBuilder {
    if (switch != null) mySwitches.add(switch)
    return this
  }

  fun addAll(switches: CidrCompilerSwitches): CidrSwitchBuilder = addAllRaw(switches.list)

  /** The switches added so far. */
  fun getArgs(): List<String> = mySwitches.toList()

  /** Splits [text] by the rules of [format] and adds the switches. */
  fun parseAndAdd(text: String, format: CidrCompilerSwitches.Format): CidrSwitchBuilder = addAllRaw(parseArgs(text, format))
}
