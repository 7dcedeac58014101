// Stand-in for the host platform's ColoredText: a text made of fragments, each with its own attributes.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps fragments in order; fragments() is a read-only view and toString joins their texts without
 * attributes.
 */
public final class ColoredText {
  public record Fragment(@NotNull String text, @NotNull SimpleTextAttributes attributes) {
  }

  private final List<Fragment> myFragments;

  private ColoredText(@NotNull List<Fragment> fragments) {
    myFragments = fragments;
  }

  public static @NotNull ColoredText singleFragment(@NotNull String text, @NotNull SimpleTextAttributes attributes) {
    List<Fragment> fragments = new ArrayList<>();
    fragments.add(new Fragment(text, attributes));
    return new ColoredText(fragments);
  }

  public @NotNull List<Fragment> fragments() {
    return Collections.unmodifiableList(myFragments);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Fragment fragment : myFragments) sb.append(fragment.text());
    return sb.toString();
  }
}
