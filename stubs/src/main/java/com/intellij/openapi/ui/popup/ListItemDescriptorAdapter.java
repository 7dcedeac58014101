// Stand-in for the host platform's ListItemDescriptorAdapter: a list item descriptor with no tooltips, icons or separators by default.
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class ListItemDescriptorAdapter<T> implements ListItemDescriptor<T> {
  @Override
  public @Nullable String getTooltipFor(T value) {
    return null;
  }

  @Override
  public @Nullable Icon getIconFor(T value) {
    return null;
  }

  @Override
  public boolean hasSeparatorAboveOf(T value) {
    return false;
  }

  @Override
  public @Nullable String getCaptionAboveOf(T value) {
    return null;
  }
}
