/*
 * Adds a toolbar action that resets the microcontroller of an embedded debug session by sending
 * one fixed debugger command. The process is fetched from the supplier on every update and every
 * click, so the action follows whatever process the supplier has at that moment. The command is
 * posted to the process, which runs it with its driver.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAware;
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Resets the MCU of an embedded debug session by sending the reset command to GDB. */
public class McuResetAction extends AnAction implements DumbAware {
  /**
   * Read again on every update and click: a null from it disables the action and makes a click do
   * nothing.
   */
  private final Supplier<@Nullable CidrDebugProcess> myProcess;
  private final String myResetCommand;

  public McuResetAction(@NotNull Supplier<@Nullable CidrDebugProcess> process, @NotNull String resetCommand) {
    super("Reset MCU", "Reset the microcontroller with \"" + resetCommand + "\"", AllIcons.Actions.ForceRefresh);
    myProcess = process;
    myResetCommand = resetCommand;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabled(myProcess.get() != null);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    CidrDebugProcess process = myProcess.get();
    if (process == null) return;
    // The command text goes to the debugger's interpreter exactly as given to the constructor, and
    // its output is not looked at.
    process.postCommand(driver -> driver.executeInterpreterCommand(myResetCommand));
  }
}
