// Stand-in for the host platform's UniqueNameGenerator: the first of name, name2, name3... the check accepts.
package com.intellij.util.text;

import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.NotNull;

public final class UniqueNameGenerator {
  private UniqueNameGenerator() {
  }

  public static @NotNull String generateUniqueName(@NotNull String defaultName, @NotNull Condition<? super String> validator) {
    if (validator.value(defaultName)) return defaultName;
    for (int i = 2; ; i++) {
      String name = defaultName + i;
      if (validator.value(name)) return name;
    }
  }
}
