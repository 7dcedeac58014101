package com.jetbrains.cidr.lang.toolchains;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a command line string into its arguments by the quoting rules of a {@link CidrCompilerSwitches.Format}.
 */
public final class CidrSwitchBuilder {
  private CidrSwitchBuilder() {
  }

  public static @NotNull List<String> parseArgs(@NotNull String commandLine, @NotNull CidrCompilerSwitches.Format format) {
    return switch (format) {
      case RAW -> parseRaw(commandLine);
      case BASH_SHELL -> parseBash(commandLine);
      case WINDOWS_SHELL -> parseWindows(commandLine);
    };
  }

  private static List<String> parseRaw(String commandLine) {
    List<String> result = new ArrayList<>();
    for (String part : commandLine.trim().split("\\s+")) {
      if (!part.isEmpty()) result.add(part);
    }
    return result;
  }

  private static List<String> parseBash(String commandLine) {
    List<String> result = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean inArg = false;
    int length = commandLine.length();
    for (int i = 0; i < length; i++) {
      char c = commandLine.charAt(i);
      if (c == '\'') {
        inArg = true;
        int end = commandLine.indexOf('\'', i + 1);
        if (end < 0) end = length;
        current.append(commandLine, i + 1, end);
        i = end;
      }
      else if (c == '"') {
        inArg = true;
        i++;
        while (i < length && commandLine.charAt(i) != '"') {
          char d = commandLine.charAt(i);
          if (d == '\\' && i + 1 < length && "\"\\$`".indexOf(commandLine.charAt(i + 1)) >= 0) {
            d = commandLine.charAt(++i);
          }
          current.append(d);
          i++;
        }
      }
      else if (c == '\\') {
        inArg = true;
        if (i + 1 < length) current.append(commandLine.charAt(++i));
      }
      else if (Character.isWhitespace(c)) {
        if (inArg) {
          result.add(current.toString());
          current.setLength(0);
          inArg = false;
        }
      }
      else {
        inArg = true;
        current.append(c);
      }
    }
    if (inArg) result.add(current.toString());
    return result;
  }

  private static List<String> parseWindows(String commandLine) {
    List<String> result = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean inArg = false;
    boolean inQuotes = false;
    int length = commandLine.length();
    for (int i = 0; i < length; i++) {
      char c = commandLine.charAt(i);
      if (c == '\\') {
        int backslashes = 0;
        while (i < length && commandLine.charAt(i) == '\\') {
          backslashes++;
          i++;
        }
        inArg = true;
        if (i < length && commandLine.charAt(i) == '"') {
          // 2n backslashes before a quote give n backslashes and a quote that opens or closes;
          // 2n+1 give n backslashes and a literal quote.
          current.append("\\".repeat(backslashes / 2));
          if (backslashes % 2 == 1) {
            current.append('"');
          }
          else {
            inQuotes = !inQuotes;
          }
        }
        else {
          current.append("\\".repeat(backslashes));
          i--;
        }
      }
      else if (c == '"') {
        inArg = true;
        inQuotes = !inQuotes;
      }
      else if (Character.isWhitespace(c) && !inQuotes) {
        if (inArg) {
          result.add(current.toString());
          current.setLength(0);
          inArg = false;
        }
      }
      else {
        inArg = true;
        current.append(c);
      }
    }
    if (inArg) result.add(current.toString());
    return result;
  }
}
