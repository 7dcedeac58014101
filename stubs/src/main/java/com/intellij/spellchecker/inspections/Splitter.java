// Stand-in for the host platform's spell checker Splitter: reports the ranges of the words of a text.
package com.intellij.spellchecker.inspections;

import com.intellij.openapi.util.TextRange;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Splitter {
  public abstract void split(@Nullable String text, @NotNull TextRange range, @NotNull Consumer<TextRange> consumer);
}
