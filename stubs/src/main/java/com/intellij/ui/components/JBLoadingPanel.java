// Stand-in for the host platform's JBLoadingPanel: a panel that shows a loading text over its content while loading.
package com.intellij.ui.components;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

import javax.swing.JPanel;
import java.awt.LayoutManager;

public class JBLoadingPanel extends JPanel {
  private String myLoadingText = "";
  private volatile boolean myLoading;

  public JBLoadingPanel(LayoutManager manager, @NotNull Disposable parent) {
    super(manager);
  }

  public void setLoadingText(@NotNull String text) {
    myLoadingText = text;
  }

  public boolean isLoading() {
    return myLoading;
  }

  public void startLoading() {
    myLoading = true;
    repaint();
  }

  public void stopLoading() {
    myLoading = false;
    repaint();
  }
}
