// Stand-in for the host platform's TextSplitter: reports each match of its word pattern inside the range.
package com.intellij.spellchecker.inspections;

import com.intellij.openapi.util.TextRange;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextSplitter extends Splitter {
  private static final Pattern EXTENDED_WORD_AND_SPECIAL = Pattern.compile("(&[^;]+;)|(([#]|0x[0-9]*)?\\p{L}+'?\\p{L}[_\\p{L}]*)");

  protected @NotNull Pattern getExtendedWordAndSpecial() {
    return EXTENDED_WORD_AND_SPECIAL;
  }

  @Override
  public void split(@Nullable String text, @NotNull TextRange range, @NotNull Consumer<TextRange> consumer) {
    if (text == null || range.isEmpty()) return;
    Matcher matcher = getExtendedWordAndSpecial().matcher(text).region(range.getStartOffset(), range.getEndOffset());
    // Matches go out whole here, while the platform's TextSplitter first passes each through its
    // word splitter.
    while (matcher.find()) {
      consumer.consume(new TextRange(matcher.start(), matcher.end()));
    }
  }
}
