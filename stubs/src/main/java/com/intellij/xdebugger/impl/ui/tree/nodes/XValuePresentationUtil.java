// Stand-in for the host platform's XValuePresentationUtil: tells a renderer that only collects a value's plain text.
package com.intellij.xdebugger.impl.ui.tree.nodes;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XValuePresentationUtil {
  private XValuePresentationUtil() {
  }

  public static boolean isValueTextExtractor(@NotNull XValuePresentation.XValueTextRenderer renderer) {
    return renderer instanceof XValuePresentationTextExtractor;
  }

  /** The plain text of a presentation, as copied to the clipboard. */
  public static @NotNull String computeValueText(@NotNull XValuePresentation presentation) {
    XValuePresentationTextExtractor extractor = new XValuePresentationTextExtractor();
    presentation.renderValue(extractor);
    return extractor.getText();
  }

  /** Collects the text a presentation renders, without any highlighting. */
  public static class XValuePresentationTextExtractor implements XValuePresentation.XValueTextRenderer {
    private final StringBuilder myBuilder = new StringBuilder();

    public @NotNull String getText() {
      return myBuilder.toString();
    }

    @Override
    public void renderValue(@NotNull String value) {
      myBuilder.append(value);
    }

    @Override
    public void renderStringValue(@NotNull String value) {
      myBuilder.append(value);
    }

    @Override
    public void renderNumericValue(@NotNull String value) {
      myBuilder.append(value);
    }

    @Override
    public void renderKeywordValue(@NotNull String value) {
      myBuilder.append(value);
    }

    @Override
    public void renderValue(@NotNull String value, @NotNull TextAttributesKey key) {
      myBuilder.append(value);
    }

    @Override
    public void renderStringValue(@NotNull String value, @Nullable String additionalSpecialCharsToHighlight, int maxLength) {
      myBuilder.append(value);
    }

    @Override
    public void renderComment(@NotNull String comment) {
      myBuilder.append(comment);
    }

    @Override
    public void renderSpecialSymbol(@NotNull String symbol) {
      myBuilder.append(symbol);
    }

    @Override
    public void renderError(@NotNull String error) {
      myBuilder.append(error);
    }
  }
}
