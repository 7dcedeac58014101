// Stand-in for the host platform's LanguageConsoleView: a console with an input editor in which commands are typed.
package com.intellij.execution.console;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.editor.ex.EditorEx;
import org.jetbrains.annotations.NotNull;

public interface LanguageConsoleView extends ConsoleView {
  @NotNull String getTitle();

  @NotNull EditorEx getConsoleEditor();
}
