// Stand-in for the host platform's RunContentDescriptor: what a run or debug tab shows (its console and component).
package com.intellij.execution.ui;

import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public class RunContentDescriptor {
  private final ExecutionConsole myConsole;
  private final JComponent myComponent;
  private final String myDisplayName;

  public RunContentDescriptor(@Nullable ExecutionConsole console, @Nullable JComponent component, @Nullable String displayName) {
    myConsole = console;
    myComponent = component;
    myDisplayName = displayName;
  }

  public @Nullable ExecutionConsole getExecutionConsole() {
    return myConsole;
  }

  public @Nullable JComponent getComponent() {
    return myComponent;
  }

  public @Nullable String getDisplayName() {
    return myDisplayName;
  }

  private @Nullable com.intellij.ui.content.Content myAttachedContent;

  /** The tab that shows this run, once it is shown. */
  public @Nullable com.intellij.ui.content.Content getAttachedContent() {
    return myAttachedContent;
  }

  public void setAttachedContent(@Nullable com.intellij.ui.content.Content content) {
    myAttachedContent = content;
  }

  private @Nullable com.intellij.execution.process.ProcessHandler myProcessHandler;

  public RunContentDescriptor(@Nullable ExecutionConsole console, @Nullable com.intellij.execution.process.ProcessHandler processHandler,
                              @Nullable JComponent component, @Nullable String displayName) {
    this(console, component, displayName);
    myProcessHandler = processHandler;
  }

  public @Nullable com.intellij.execution.process.ProcessHandler getProcessHandler() {
    return myProcessHandler;
  }

  /** Whether the run is kept out of the run tool window. */
  public boolean isHiddenContent() {
    return false;
  }
}
