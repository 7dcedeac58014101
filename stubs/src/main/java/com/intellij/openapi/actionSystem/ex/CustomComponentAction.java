// Stand-in for the host platform's CustomComponentAction: an action that a toolbar shows as a component of its own.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.Presentation;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public interface CustomComponentAction {
  @NotNull JComponent createCustomComponent(@NotNull Presentation presentation, @NotNull String place);
}
