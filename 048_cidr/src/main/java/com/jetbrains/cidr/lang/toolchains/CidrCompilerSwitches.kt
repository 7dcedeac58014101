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

  /**
   * Keeps the switches [filter] accepts; it is given the option and its value, split at the first
   * '=' of an "-option=value" switch (the value is null otherwise).
   */
  fun filterOptions(filter: java.util.function.BiFunction<String, String?, Boolean>): CidrCompilerSwitches =
    CidrCompilerSwitches(list.filter {
      val hasValue = it.startsWith("-") && it.contains('=')
      filter.apply(if (hasValue) it.substringBefore('=') else it, if (hasValue) it.substringAfter('=') else null)
    })

  private fun quote(switch: String, format: Format): String {
    if (switch.isNotEmpty() && switch.none { it.isWhitespace() || it == '"' || it == '\'' || it == '\\' }) return switch
    return when (format) {
      Format.WINDOWS_SHELL, Format.ISPC_RESPONSE_FILE -> "\"" + switch.replace("\"", "\\\"") + "\""
      else -> "'" + switch.replace("'", "'\\''") + "'"
    }
  }
}
