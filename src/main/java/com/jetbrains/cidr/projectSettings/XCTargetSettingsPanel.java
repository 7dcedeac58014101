/*
 * Base for one settings tab that reacts to the selected target. Each subclass is a Swing panel
 * with a component name and a localized tab title, and gets the new selection, possibly null,
 * through onTargetSelected.
 */
package com.jetbrains.cidr.projectSettings;

import com.intellij.openapi.util.NlsContexts;
import com.intellij.ui.components.JBPanel;

import java.awt.LayoutManager;

import javax.swing.JComponent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class XCTargetSettingsPanel extends JBPanel {
  @NlsContexts.TabTitle
  @NotNull
  private final String myTabTitle;

  XCTargetSettingsPanel(final LayoutManager manager, @NotNull @NonNls final String name, @NotNull @NlsContexts.TabTitle final String tabTitle) {
    super(manager);
    setName(name);
    myTabTitle = tabTitle;
  }

  @NotNull
  @NlsContexts.TabTitle
  public String getTabTitle() {
    return myTabTitle;
  }

  public abstract void onTargetSelected(@Nullable XCProjectSettingsPanel.TargetItem target);

  /**
   * Defaults to the panel itself; a subclass can return an inner field that should receive focus
   * instead.
   */
  @NotNull
  public JComponent getPreferredFocusedComponent() {
    return this;
  }
}
