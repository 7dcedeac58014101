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

  /** The switches in the given format: as they are (RAW), or each quoted for a shell or response file where it needs it. */
  fun getList(format: Format): List<String> = when (format) {
    Format.RAW -> list
    Format.WINDOWS_SHELL -> list.map { if (it.isEmpty() || it.any { c -> c == ' ' || c == '\t' || c == '"' }) "\"" + it.replace("\"", "\\\"") + "\"" else it }
    else -> list.map { if (it.isEmpty() || it.any { c -> c.isWhitespace() || c in "'\"\\$`" }) "'" + it.replace("'", "'\\''") + "'" else it }
  }
}
