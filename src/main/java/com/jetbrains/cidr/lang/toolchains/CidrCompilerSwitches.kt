package com.jetbrains.cidr.lang.toolchains

/**
 * Compiler switches of a tool invocation.
 */
class CidrCompilerSwitches @JvmOverloads constructor(val list: List<String> = emptyList()) {
  /**
   * How a text of switches is quoted and split into separate switches.
   */
  enum class Format {
    /** Split at whitespace only; quotes and backslashes are kept as they are. */
    RAW,

    /** POSIX shell rules: single and double quotes, backslash escapes. */
    BASH_SHELL,

    /** Windows command line rules: double quotes, backslashes escape only quotes. */
    WINDOWS_SHELL,

    /** GCC response file: single and double quotes, backslash escapes. */
    GCC_RESPONSE_FILE,

    /** ISPC response file: double quotes only. */
    ISPC_RESPONSE_FILE,
  }

  /**
   * The switches, one per element: RAW gives them as they are; the shell and response-file
   * formats quote the switches that hold whitespace or quotes, so that [CidrSwitchBuilder.parseArgs]
   * gives them back.
   */
  fun getList(format: Format): List<String> = if (format == Format.RAW) list else list.map { quote(it, format) }

  private fun quote(switch: String, format: Format): String {
    if (switch.isNotEmpty() && switch.none { it.isWhitespace() || it == '"' || it == '\'' || it == '\\' }) return switch
    return when (format) {
      Format.WINDOWS_SHELL, Format.ISPC_RESPONSE_FILE -> {
        // Trailing backslashes go after the closing quote, where they escape nothing.
        val quoted = switch.trimEnd('\\')
        "\"" + quoted.replace("\"", "\\\"") + "\"" + switch.substring(quoted.length)
      }
      else -> "'" + switch.replace("'", "'\\''") + "'"
    }
  }

  /**
   * Keeps the switches [filter] accepts; it is called once per switch, in order, with the switch
   * and the one after it (null for the last).
   */
  fun filterOptions(filter: java.util.function.BiFunction<String, String?, Boolean>): CidrCompilerSwitches =
    CidrCompilerSwitches(list.filterIndexed { i, s -> filter.apply(s, list.getOrNull(i + 1)) })

  companion object {
    @JvmField
    val EMPTY: CidrCompilerSwitches = CidrCompilerSwitches()
  }
}
