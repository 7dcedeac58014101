// Stand-in for the host platform's DialogWrapper: a modal dialog with OK and Cancel. Nothing is put on
// the screen here: show() closes the dialog as its default button would (OK unless the dialog marks another action),
// after the user typed the test input (Messages.setTestInputDialog) into its focused text field.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import java.awt.event.ActionEvent;

public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;

  private final @Nullable Project project;
  private final Disposable disposable = Disposer.newDisposable("DialogWrapper");
  private @Nullable String title;
  private @Nullable String okButtonText;
  private @Nullable String cancelButtonText;
  private @Nullable JComponent centerPanel;
  private boolean okActionEnabled = true;
  private int exitCode = CANCEL_EXIT_CODE;
  private boolean disposed;

  protected DialogWrapper(@Nullable Project project) {
    this(project, true);
  }

  protected DialogWrapper(@Nullable Project project, boolean canBeParent) {
    this.project = project;
  }

  protected DialogWrapper(boolean canBeParent) {
    this((Project)null, canBeParent);
  }

  protected void init() {
    centerPanel = createCenterPanel();
  }

  protected abstract @Nullable JComponent createCenterPanel();

  public @Nullable JComponent getContentPanel() {
    return centerPanel;
  }

  public @Nullable JComponent getPreferredFocusedComponent() {
    return null;
  }

  public @Nullable String getTitle() {
    return title;
  }

  public void setTitle(@Nullable String title) {
    this.title = title;
  }

  public void setOKButtonText(@Nullable String text) {
    okButtonText = text;
  }

  public @Nullable String getOKButtonText() {
    return okButtonText;
  }

  public void setCancelButtonText(@NotNull String text) {
    cancelButtonText = text;
  }

  public boolean isOKActionEnabled() {
    return okActionEnabled;
  }

  public void setOKActionEnabled(boolean enabled) {
    okActionEnabled = enabled;
  }

  /** Closes the dialog with OK; a panel the UI DSL built first gives its cells' values back to what they are bound to. */
  protected void doOKAction() {
    if (!okActionEnabled) return;
    if (centerPanel instanceof DialogPanel panel) panel.apply();
    close(OK_EXIT_CODE);
  }

  public void doCancelAction() {
    close(CANCEL_EXIT_CODE);
  }

  public void close(int exitCode) {
    this.exitCode = exitCode;
    com.intellij.openapi.application.impl.LaterInvocator.leaveModal(this);
    if (!disposed) {
      disposed = true;
      Disposer.dispose(disposable);
    }
  }

  public int getExitCode() {
    return exitCode;
  }

  public boolean isOK() {
    return exitCode == OK_EXIT_CODE;
  }

  /**
   * Types the test input, when there is one, into the focused text field (the preferred one, else the first), then performs the
   * enabled action marked DEFAULT_ACTION (the default button, pressed as Enter would); else the dialog stays unanswered.
   * A modal dialog the button leaves open (still at its work) keeps the application in its modal context until it closes; the
   * error it shows (a refused input) is logged.
   */
  public void show() {
    TestInputDialog input = Messages.getTestInputDialog();
    // the user reads the dialog for a moment before typing: its own updates (an editor shown for a selection) are made
    if (input != null) com.intellij.util.Alarm.waitForRequestsDueWithin(500);
    javax.swing.text.JTextComponent field = firstTextField(getPreferredFocusedComponent());
    if (field == null) field = firstTextField(centerPanel);
    String typed = input != null && field != null ? input.show(getTitle()) : null;
    if (typed != null) field.setText(typed);
    // an editable combo box takes what was typed into its editor as the focus leaves it for the button
    javax.swing.JComboBox<?> combo = getPreferredFocusedComponent() instanceof javax.swing.JComboBox<?> focused ? focused
                                     : field != null && field.getParent() instanceof javax.swing.JComboBox<?> parent ? parent : null;
    if (typed != null && combo != null && combo.isEditable() && combo.getEditor().getEditorComponent() == field) combo.setSelectedItem(combo.getEditor().getItem());
    for (Action action : createActions()) {
      if (Boolean.TRUE.equals(action.getValue(DEFAULT_ACTION)) && action.isEnabled()) {
        if (modal) com.intellij.openapi.application.impl.LaterInvocator.enterModal(this);
        action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        if (!disposed && myErrorText != null) com.intellij.openapi.diagnostic.Logger.getInstance(DialogWrapper.class).warn(getTitle() + ": " + myErrorText);
        return;
      }
    }
  }

  /** The first enabled, editable text field in the component's tree, the component itself first (an editable combo box's: its editor's). */
  private static @Nullable javax.swing.text.JTextComponent firstTextField(@Nullable java.awt.Component component) {
    if (component instanceof javax.swing.JComboBox<?> combo && combo.isEditable()) component = combo.getEditor().getEditorComponent();
    if (component instanceof javax.swing.text.JTextComponent field && field.isEditable() && field.isEnabled()) return field;
    if (!(component instanceof java.awt.Container container)) return null;
    for (java.awt.Component child : container.getComponents()) {
      javax.swing.text.JTextComponent field = firstTextField(child);
      if (field != null) return field;
    }
    return null;
  }

  public boolean showAndGet() {
    show();
    return isOK();
  }

  public @NotNull Disposable getDisposable() {
    return disposable;
  }

  public static final String DEFAULT_ACTION = "DefaultAction";

  private boolean modal = true;

  public boolean isModal() {
    return modal;
  }

  public void setModal(boolean modal) {
    this.modal = modal;
  }

  protected @Nullable JComponent createNorthPanel() {
    return null;
  }

  protected Action @NotNull [] createActions() {
    return new Action[]{getOKAction()};
  }

  protected @Nullable String getHelpId() {
    return null;
  }

  protected @NotNull Action getHelpAction() {
    return new AbstractAction("Help") {
      @Override
      public void actionPerformed(ActionEvent e) {
      }
    };
  }

  protected void dispose() {
    if (!disposed) {
      disposed = true;
      Disposer.dispose(disposable);
    }
  }

  public boolean isDisposed() {
    return disposed;
  }

  private @Nullable String myErrorText;

  /** Keeps the error text the dialog would show. */
  protected void setErrorText(@Nullable String text) {
    myErrorText = text;
  }

  /** The "do not ask again" check box of a dialog, told the choice when the dialog closes. */
  public interface DoNotAskOption {
    void rememberChoice(boolean isSelected, int exitCode);

    abstract class Adapter implements DoNotAskOption {
    }
  }

  protected DialogWrapper(@NotNull java.awt.Component parent, boolean canBeParent) {
    this(canBeParent);
  }

  private boolean myResizable = true;
  private final Action myOKAction = new AbstractAction("OK") {
    {
      putValue(DEFAULT_ACTION, Boolean.TRUE);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // as the host's OK button: the dialog's checks and its panel's cells' first; one that does not allow OK keeps it open
      java.util.List<ValidationInfo> infos = new java.util.ArrayList<>();
      if (centerPanel instanceof DialogPanel panel) {
        infos.addAll(panel.validateAll());
        panel.getValidateCallbacks().forEach(check -> infos.add(check.invoke()));
      }
      infos.add(doValidate());
      ValidationInfo error = infos.stream().filter(info -> info != null && !info.okEnabled).findFirst().orElse(null);
      if (error != null) setErrorText(error.message, error.component);
      else doOKAction();
    }
  };
  private final java.util.Map<Action, javax.swing.JButton> myButtons = new java.util.HashMap<>();

  public boolean isResizable() {
    return myResizable;
  }

  public void setResizable(boolean resizable) {
    myResizable = resizable;
  }

  /** A panel at the left of the buttons; none by default. */
  protected @Nullable javax.swing.JPanel createSouthAdditionalPanel() {
    return null;
  }

  public @NotNull Action getOKAction() {
    return myOKAction;
  }

  /** The button of the action, made on first use. */
  protected @Nullable javax.swing.JButton getButton(@NotNull Action action) {
    return myButtons.computeIfAbsent(action, javax.swing.JButton::new);
  }

  public enum IdeModalityType {
    IDE, PROJECT, MODELESS
  }

  protected DialogWrapper(@Nullable Project project, boolean canBeParent, @NotNull IdeModalityType ideModalityType) {
    this(project, canBeParent);
  }

  /** Starts checking the inputs; the stand-in dialog has no inputs to check. */
  protected void initValidation() {
  }

  /** The key the dialog's size and place are kept under; none here. */
  protected @Nullable String getDimensionServiceKey() {
    return null;
  }

  /** Checks the inputs; null when they are valid. The stand-in dialog has none to check. */
  protected @Nullable ValidationInfo doValidate() {
    return null;
  }

  private @Nullable JComponent myErrorComponent;

  /** Keeps the error text and the component it is about. */
  protected void setErrorText(@Nullable String text, @Nullable JComponent component) {
    setErrorText(text);
    myErrorComponent = component;
  }

  private final javax.swing.JRootPane myRootPane = new javax.swing.JRootPane();

  /** The root pane the dialog's content would sit in. */
  public @NotNull javax.swing.JRootPane getRootPane() {
    return myRootPane;
  }

  /** An action of the dialog's button row; it runs only while the dialog is open. */
  protected abstract static class DialogWrapperAction extends AbstractAction {
    private final @NotNull DialogWrapper myDialog;

    protected DialogWrapperAction(@NotNull DialogWrapper dialog, @NotNull String name) {
      super(name);
      myDialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (!myDialog.disposed) doAction(e);
    }

    protected abstract void doAction(ActionEvent e);
  }
}
