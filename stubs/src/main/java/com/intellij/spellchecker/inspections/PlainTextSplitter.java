// Stand-in for the host platform's PlainTextSplitter: hands the text to its text splitter.
package com.intellij.spellchecker.inspections;

import com.intellij.openapi.util.TextRange;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlainTextSplitter extends Splitter {
  private static final Splitter TEXT_SPLITTER = new TextSplitter();

  protected @NotNull Splitter getTextSplitter() {
    return TEXT_SPLITTER;
  }

  @Override
  public void split(@Nullable String text, @NotNull TextRange range, @NotNull Consumer<TextRange> consumer) {
    if (text == null) return;
    getTextSplitter().split(text, range, consumer);
  }
}
