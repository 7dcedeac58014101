// Stand-in for the host platform's DialogBuilder: builds a simple dialog around a center panel.
package com.intellij.openapi.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.awt.Component;

public class DialogBuilder {
  private final MyDialogWrapper myDialogWrapper = new MyDialogWrapper();
  private JComponent myCenterPanel;
  private JComponent myPreferredFocusComponent;

  /**
   * The parent is unused here, while the host opens the dialog over it.
   */
  public DialogBuilder(@Nullable Component parent) {
  }

  public DialogBuilder() {
    this(null);
  }

  public void setTitle(@Nullable String title) {
    myDialogWrapper.setTitle(title);
  }

  public void setCenterPanel(@NotNull JComponent centerPanel) {
    myCenterPanel = centerPanel;
  }

  public void setPreferredFocusComponent(@Nullable JComponent component) {
    myPreferredFocusComponent = component;
  }

  public @NotNull DialogWrapper getDialogWrapper() {
    return myDialogWrapper;
  }

  /** Shows the dialog and gives its exit code. */
  public int showModal(boolean modal) {
    // The modal argument is ignored here, while the host shows a modeless dialog when it is false.
    myDialogWrapper.show();
    return myDialogWrapper.getExitCode();
  }

  public int show() {
    return showModal(true);
  }

  private final class MyDialogWrapper extends DialogWrapper {
    private MyDialogWrapper() {
      super(false);
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
      return myCenterPanel;
    }

    @Override
    public @Nullable JComponent getPreferredFocusedComponent() {
      return myPreferredFocusComponent;
    }
  }
}
