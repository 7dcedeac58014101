// Stand-in for the host platform's OptPane: the controls of an inspection's options.
package com.intellij.codeInspection.options;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public record OptPane(@NotNull List<OptRegularComponent> components) {
  public static final OptPane EMPTY = new OptPane(List.of());

  public static @NotNull OptPane pane(OptRegularComponent @NotNull ... components) {
    return new OptPane(List.of(components));
  }

  public static @NotNull OptCheckbox checkbox(@NotNull String bindId, @NotNull String label) {
    return new OptCheckbox(bindId, label);
  }
}
