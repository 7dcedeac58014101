// Stand-in for the host platform's Messages: message dialogs; without a UI the message is logged.
package com.intellij.openapi.ui;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public class Messages {
  private static final Logger LOG = Logger.getInstance(Messages.class);

  public static @Nullable Icon getErrorIcon() {
    return null;
  }

  public static @Nullable Icon getWarningIcon() {
    return null;
  }

  public static @Nullable Icon getInformationIcon() {
    return null;
  }

  public static void showMessageDialog(@Nullable Project project, String message, String title, @Nullable Icon icon) {
    LOG.warn(title + ": " + message);
  }

  public static @Nullable Icon getQuestionIcon() {
    return null;
  }

  /** No dialog can be shown here, so the input is cancelled unless a test answers it. */
  public static @Nullable String showInputDialog(@Nullable Project project, String message, String title, @Nullable Icon icon,
                                                 @Nullable String initialValue, @Nullable InputValidator validator) {
    return showInputDialog((java.awt.Component)null, message, title, icon, initialValue, validator, null);
  }

  /** An input dialog over a component; without a UI nothing is typed, so it reads as cancelled (null) unless a test answers it. */
  public static @Nullable String showInputDialog(@org.jetbrains.annotations.NotNull java.awt.Component parent, String message, String title, @Nullable Icon icon,
                                                 @Nullable String initialValue, @Nullable InputValidator validator) {
    return showInputDialog(parent, message, title, icon, initialValue, validator, null);
  }

  private static @Nullable TestInputDialog ourTestInputDialog;

  /** Lets a test answer the input dialogs from now on (null: none); gives the one it replaces. */
  public static @Nullable TestInputDialog setTestInputDialog(@Nullable TestInputDialog dialog) {
    TestInputDialog previous = ourTestInputDialog;
    ourTestInputDialog = dialog;
    return previous;
  }

  /** What a test types into the input dialogs; null when none does. */
  public static @Nullable TestInputDialog getTestInputDialog() {
    return ourTestInputDialog;
  }

  /** An input dialog; without a UI nothing is typed, so it reads as cancelled (null) unless a test answers it. */
  public static @Nullable String showInputDialog(@Nullable java.awt.Component parent, String message, String title, @Nullable Icon icon,
                                                 @Nullable String initialValue, @Nullable InputValidator validator,
                                                 @Nullable com.intellij.openapi.util.TextRange selection) {
    if (ourTestInputDialog != null) return ourTestInputDialog.show(message, validator);
    LOG.warn(title + ": " + message);
    return null;
  }

  public static void showMessageDialog(String message, String title, @Nullable Icon icon) {
    LOG.warn(title + ": " + message);
  }

  public static final int YES = 0;
  public static final int NO = 1;

  public static void showErrorDialog(@Nullable Project project, String message, String title) {
    showMessageDialog(project, message, title, getErrorIcon());
  }

  /** There is no user to answer here, so the question is logged and answered no. */
  public static int showYesNoDialog(String message, String title, String yesText, String noText, @Nullable Icon icon) {
    LOG.warn(title + ": " + message);
    return NO;
  }

  /** A multi-line input dialog; without a UI nothing is typed, so it reads as cancelled (null) unless a test answers it. */
  public static @Nullable String showMultilineInputDialog(@Nullable Project project, String message, String title, @Nullable String initialValue,
                                                          @Nullable Icon icon, @Nullable InputValidator validator) {
    if (ourTestInputDialog != null) return ourTestInputDialog.show(message, validator);
    LOG.warn(title + ": " + message);
    return null;
  }

  /** Shows the message as HTML in the pane. */
  public static @org.jetbrains.annotations.NotNull javax.swing.JTextPane configureMessagePaneUi(@org.jetbrains.annotations.NotNull javax.swing.JTextPane messageComponent, String message,
                                                                      @Nullable com.intellij.util.ui.UIUtil.FontSize fontSize) {
    messageComponent.setContentType("text/html");
    messageComponent.setText(message);
    return messageComponent;
  }

  public static void showInfoMessage(String message, String title) {
    showMessageDialog(message, title, getInformationIcon());
  }

  public static void showErrorDialog(String message, String title) {
    showErrorDialog((Project)null, message, title);
  }

  /** There is no user to answer here, so the question is logged and answered no. */
  public static int showYesNoDialog(@Nullable Project project, String message, String title, @Nullable Icon icon) {
    return showYesNoDialog(message, title, "Yes", "No", icon);
  }

  /** An input dialog; without a UI nothing is typed, so it reads as cancelled (null). */
  public static @Nullable String showInputDialog(String message, String title, @Nullable Icon icon, @Nullable String initialValue,
                                                 @Nullable InputValidator validator) {
    return showInputDialog((Project)null, message, title, icon, initialValue, validator);
  }

  /** An input dialog with a check box; without a UI nothing is typed: a null text with the check box as it started. */
  public static @org.jetbrains.annotations.NotNull com.intellij.openapi.util.Pair<String, Boolean> showInputDialogWithCheckBox(
    String message, String title, String checkboxText, boolean checked, boolean checkboxEnabled, @Nullable Icon icon,
    @Nullable String initialValue, @Nullable InputValidator validator) {
    return com.intellij.openapi.util.Pair.create(showInputDialog(message, title, icon, initialValue, validator), checked);
  }

  public static final int OK = 0;

  public static void showWarningDialog(String message, String title) {
    showMessageDialog(message, title, getWarningIcon());
  }

  public static final int CANCEL = 2;

  /** An OK/Cancel question; without a UI nobody confirms, so it reads as cancelled. */
  public static int showOkCancelDialog(String message, String title, @Nullable Icon icon) {
    LOG.warn(title + ": " + message);
    return CANCEL;
  }

  /** The same question with its buttons named; it reads as cancelled too. */
  public static int showOkCancelDialog(@Nullable Project project, String message, String title, String okText, String cancelText,
                                       @Nullable Icon icon) {
    return showOkCancelDialog(message, title, icon);
  }
}
