// Stand-in for the host platform's TabbedPaneImpl: a tabbed pane with tabs on the given side.
package com.intellij.ui;

import com.intellij.ui.components.JBTabbedPane;

public class TabbedPaneImpl extends JBTabbedPane {
  public TabbedPaneImpl(int tabPlacement) {
    setTabPlacement(tabPlacement);
  }
}
