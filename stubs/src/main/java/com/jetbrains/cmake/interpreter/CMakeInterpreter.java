// Stand-in for the CMake language engine's interpreter: only the expansion of a CMake list argument ("a;b;c").
package com.jetbrains.cmake.interpreter;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class CMakeInterpreter {
  private CMakeInterpreter() {
  }

  /** Splits a CMake list at the semicolons that are neither escaped nor inside square brackets, adding the items to result. */
  public static void expandListArgument(@NotNull String value, @NotNull List<String> result) {
    StringBuilder item = new StringBuilder();
    int brackets = 0;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == ';') {
        item.append(';');
        i++;
        continue;
      }
      if (c == '[') brackets++;
      else if (c == ']' && brackets > 0) brackets--;
      if (c == ';' && brackets == 0) {
        result.add(item.toString());
        item.setLength(0);
      }
      else {
        item.append(c);
      }
    }
    result.add(item.toString());
  }
}
