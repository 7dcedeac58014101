// Stand-in for the host platform's XValuePresentation: how a debugger value is shown in the variables tree.
package com.intellij.xdebugger.frame.presentation;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XValuePresentation {
  protected static final String DEFAULT_SEPARATOR = " = ";

  public @NotNull String getSeparator() {
    return DEFAULT_SEPARATOR;
  }

  public @Nullable String getType() {
    return null;
  }

  public abstract void renderValue(@NotNull XValueTextRenderer renderer);

  /** Receives the parts of a value's text with how each is to be shown. */
  public interface XValueTextRenderer {
    void renderValue(@NotNull String value);

    void renderStringValue(@NotNull String value);

    void renderNumericValue(@NotNull String value);

    void renderKeywordValue(@NotNull String value);

    void renderValue(@NotNull String value, @NotNull TextAttributesKey key);

    void renderStringValue(@NotNull String value, @Nullable String additionalSpecialCharsToHighlight, int maxLength);

    void renderComment(@NotNull String comment);

    void renderSpecialSymbol(@NotNull String symbol);

    void renderError(@NotNull String error);
  }

  /** Whether the value's name is shown before it. */
  public boolean isShowName() {
    return true;
  }
}
