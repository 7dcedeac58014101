// Stand-in for the host platform's DialogWrapper: a dialog's title, actions and exit code; no
// window is opened.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import java.awt.event.ActionEvent;

public abstract class DialogWrapper implements Disposable {
  public static final String DEFAULT_ACTION = "DefaultAction";
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;

  private String title;
  private boolean modal = true;
  private int exitCode = CANCEL_EXIT_CODE;
  private boolean disposed;

  protected DialogWrapper(@Nullable Project project, boolean canBeParent) {
  }

  protected DialogWrapper(@Nullable Project project) {
    this(project, true);
  }

  protected void init() {
  }

  public void show() {
  }

  public boolean showAndGet() {
    show();
    return exitCode == OK_EXIT_CODE;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public boolean isModal() {
    return modal;
  }

  public void setModal(boolean modal) {
    this.modal = modal;
  }

  public int getExitCode() {
    return exitCode;
  }

  protected abstract @Nullable JComponent createCenterPanel();

  protected @Nullable JComponent createNorthPanel() {
    return null;
  }

  protected Action[] createActions() {
    return new Action[0];
  }

  protected @Nullable String getHelpId() {
    return null;
  }

  protected Action getHelpAction() {
    return new AbstractAction("Help") {
      @Override
      public void actionPerformed(ActionEvent e) {
      }
    };
  }

  protected void doOKAction() {
    close(OK_EXIT_CODE);
  }

  public void doCancelAction() {
    close(CANCEL_EXIT_CODE);
  }

  public void close(int exitCode) {
    this.exitCode = exitCode;
    dispose();
  }

  @Override
  public void dispose() {
    disposed = true;
  }

  public boolean isDisposed() {
    return disposed;
  }
}
