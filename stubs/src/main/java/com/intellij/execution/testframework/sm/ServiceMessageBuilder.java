// Stand-in for the host platform's ServiceMessageBuilder: builds one "##teamcity[name key='value' ...]" test event message.
package com.intellij.execution.testframework.sm;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceMessageBuilder {
  private final String myName;
  private final Map<String, String> myAttributes = new LinkedHashMap<>();

  public ServiceMessageBuilder(@NotNull String name) {
    myName = name;
  }

  public @NotNull ServiceMessageBuilder addAttribute(@NotNull String name, @Nullable String value) {
    if (value != null) myAttributes.put(name, value);
    return this;
  }

  public static @NotNull ServiceMessageBuilder testSuiteStarted(@NotNull String name) {
    return new ServiceMessageBuilder("testSuiteStarted").addAttribute("name", name);
  }

  public static @NotNull ServiceMessageBuilder testSuiteFinished(@NotNull String name) {
    return new ServiceMessageBuilder("testSuiteFinished").addAttribute("name", name);
  }

  public static @NotNull ServiceMessageBuilder testStarted(@NotNull String name) {
    return new ServiceMessageBuilder("testStarted").addAttribute("name", name);
  }

  public static @NotNull ServiceMessageBuilder testFinished(@NotNull String name) {
    return new ServiceMessageBuilder("testFinished").addAttribute("name", name);
  }

  public static @NotNull ServiceMessageBuilder testFailed(@NotNull String name) {
    return new ServiceMessageBuilder("testFailed").addAttribute("name", name);
  }

  public static @NotNull ServiceMessageBuilder testIgnored(@NotNull String name) {
    return new ServiceMessageBuilder("testIgnored").addAttribute("name", name);
  }

  public static @NotNull ServiceMessageBuilder testStdOut(@NotNull String name) {
    return new ServiceMessageBuilder("testStdOut").addAttribute("name", name);
  }

  public static @NotNull ServiceMessageBuilder testStdErr(@NotNull String name) {
    return new ServiceMessageBuilder("testStdErr").addAttribute("name", name);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("##teamcity[").append(myName);
    for (Map.Entry<String, String> e : myAttributes.entrySet()) {
      sb.append(' ').append(e.getKey()).append("='").append(escape(e.getValue())).append('\'');
    }
    return sb.append(']').toString();
  }

  /**
   * Only newline, return, quote, bar and brackets are escaped here; the TeamCity format also
   * escapes the next-line, line and paragraph separators (as |x, |l and |p), which this stub
   * passes through unchanged.
   */
  private static String escape(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '\n' -> sb.append("|n");
        case '\r' -> sb.append("|r");
        case '\'' -> sb.append("|'");
        case '|' -> sb.append("||");
        case '[' -> sb.append("|[");
        case ']' -> sb.append("|]");
        default -> sb.append(c);
      }
    }
    return sb.toString();
  }
}
