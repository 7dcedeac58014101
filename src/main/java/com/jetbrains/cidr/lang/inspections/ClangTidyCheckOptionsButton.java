package com.jetbrains.cidr.lang.inspections;

import org.jetbrains.annotations.NotNull;

import javax.swing.JButton;

/**
 * The button that opens the check options dialog; it tells its change listeners when the options
 * were changed there, so the settings page sees the inspection as modified.
 */
public class ClangTidyCheckOptionsButton extends JButton {
  public ClangTidyCheckOptionsButton(@NotNull String text) {
    super(text);
  }

  @Override
  public void fireStateChanged() {
    super.fireStateChanged();
  }
}
