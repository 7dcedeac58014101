// Stand-in for the host platform's RefreshablePanel: a panel whose content can be brought up to date.
package com.intellij.openapi.vcs.changes;

import javax.swing.JPanel;

public interface RefreshablePanel {
  void refresh();

  JPanel getPanel();
}
