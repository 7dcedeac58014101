// Stand-in for the host platform's CommandLineUtil: quoting of command-line arguments.
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

public final class CommandLineUtil {
  private CommandLineUtil() {
  }

  /** The argument as one word for a POSIX shell: single-quoted unless it needs no quoting. */
  public static @NotNull String posixQuote(@NotNull String argument) {
    if (!argument.isEmpty() && argument.matches("[A-Za-z0-9_@%+=:,./-]+")) return argument;
    return "'" + argument.replace("'", "'\"'\"'") + "'";
  }

  /**
   * The argument as one word of a Windows command line (as CommandLineToArgvW splits it): quoted when it holds blanks
   * or quotes, with quotes and the backslashes before them escaped. For a command run by cmd.exe ({@code isWinShell}),
   * the characters cmd.exe treats specially outside quotes are escaped with ^ as well.
   */
  public static @NotNull String escapeParameterOnWindows(@NotNull String parameter, boolean isWinShell) {
    boolean needsQuotes = parameter.isEmpty() || parameter.chars().anyMatch(c -> c == ' ' || c == '\t' || c == '"');
    String result = parameter;
    if (needsQuotes) {
      StringBuilder sb = new StringBuilder("\"");
      int backslashes = 0;
      for (int i = 0; i < parameter.length(); i++) {
        char c = parameter.charAt(i);
        if (c == '\\') {
          backslashes++;
          continue;
        }
        if (c == '"') {
          sb.append("\\".repeat(backslashes * 2 + 1)).append('"');
        }
        else {
          sb.append("\\".repeat(backslashes)).append(c);
        }
        backslashes = 0;
      }
      sb.append("\\".repeat(backslashes * 2)).append('"');
      result = sb.toString();
    }
    if (isWinShell && !needsQuotes) {
      result = result.replaceAll("([\\^&|<>()%!])", "^$1");
    }
    return result;
  }
}
