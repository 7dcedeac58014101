// Stand-in for the host platform's Crumb: one item of a breadcrumbs bar.
package com.intellij.ui.components.breadcrumbs;

import javax.swing.Icon;

public interface Crumb {
  default Icon getIcon() {
    return null;
  }

  default String getText() {
    return toString();
  }

  default String getTooltip() {
    return null;
  }

  class Impl implements Crumb {
    private final Icon icon;
    private final String text;
    private final String tooltip;

    public Impl(Icon icon, String text, String tooltip) {
      this.icon = icon;
      this.text = text;
      this.tooltip = tooltip;
    }

    @Override
    public Icon getIcon() {
      return icon;
    }

    @Override
    public String getText() {
      return text;
    }

    @Override
    public String getTooltip() {
      return tooltip;
    }

    @Override
    public String toString() {
      return text;
    }
  }
}
