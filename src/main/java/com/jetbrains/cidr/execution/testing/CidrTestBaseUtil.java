package com.jetbrains.cidr.execution.testing;

import org.jetbrains.annotations.NotNull;

/**
 * Name helpers shared by the test frameworks.
 */
public final class CidrTestBaseUtil {
  private CidrTestBaseUtil() {
  }

  /**
   * Replaces every template argument list of a qualified name, nested ones included, by the given
   * text: "ns::Fixture<int, std::vector<int>>::test" with "" gives "ns::Fixture::test".
   */
  @NotNull
  public static String replaceTemplateParamTo(@NotNull String name, @NotNull String replacement) {
    StringBuilder result = new StringBuilder(name.length());
    int depth = 0;
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c == '<') {
        if (depth++ == 0) result.append(replacement);
      }
      else if (c == '>' && depth > 0) {
        depth--;
      }
      else if (depth == 0) {
        result.append(c);
      }
    }
    return result.toString();
  }
}
