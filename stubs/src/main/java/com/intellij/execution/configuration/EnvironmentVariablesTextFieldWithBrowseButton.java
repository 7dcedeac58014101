// Stand-in for the host platform's EnvironmentVariablesTextFieldWithBrowseButton: a browse field that
// keeps the environment data it is given (no editor dialog here).
package com.intellij.execution.configuration;

import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import org.jetbrains.annotations.NotNull;

public class EnvironmentVariablesTextFieldWithBrowseButton extends TextFieldWithBrowseButton {
  private @NotNull EnvironmentVariablesData myData = EnvironmentVariablesData.DEFAULT;

  public @NotNull EnvironmentVariablesData getData() {
    return myData;
  }

  public void setData(@NotNull EnvironmentVariablesData data) {
    // Stores the data and notifies the listeners but leaves the field's text untouched, whereas
    // the platform field also shows the variables as its text.
    myData = data;
    myListeners.forEach(l -> l.stateChanged(new javax.swing.event.ChangeEvent(this)));
  }

  private final java.util.List<javax.swing.event.ChangeListener> myListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  public @NotNull java.util.Map<String, String> getEnvs() {
    return myData.getEnvs();
  }

  public void setEnvs(@NotNull java.util.Map<String, String> envs) {
    setData(EnvironmentVariablesData.create(envs, myData.isPassParentEnvs()));
  }

  public boolean isPassParentEnvs() {
    return myData.isPassParentEnvs();
  }

  public void setPassParentEnvs(boolean passParentEnvs) {
    setData(EnvironmentVariablesData.create(myData.getEnvs(), passParentEnvs));
  }

  /** Told each time the variables or the pass-parent flag change. */
  public void addChangeListener(@NotNull javax.swing.event.ChangeListener listener) {
    myListeners.add(listener);
  }

  public EnvironmentVariablesTextFieldWithBrowseButton() {
  }

  public EnvironmentVariablesTextFieldWithBrowseButton(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
  }
}
