// Stand-in for the host platform's ListItemDescriptor: how the items of a popup list are shown.
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface ListItemDescriptor<T> {
  @Nullable String getTextFor(T value);

  @Nullable String getTooltipFor(T value);

  @Nullable Icon getIconFor(T value);

  boolean hasSeparatorAboveOf(T value);

  @Nullable String getCaptionAboveOf(T value);
}
