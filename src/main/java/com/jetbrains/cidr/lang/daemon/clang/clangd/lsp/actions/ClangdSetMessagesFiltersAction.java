/*
 * Lets the user edit the project's clangd message filters in a multi-line input dialog prefilled
 * with the current value, and saves the entered text to ClangdSettings.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;

import org.jetbrains.annotations.NotNull;

public class ClangdSetMessagesFiltersAction extends AnAction {
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    final Project project = e.getProject();
    if (project == null) {
      return;
    }
    final ClangdSettings settings = ClangdSettings.getInstance(project);
    String newFilters = Messages.showMultilineInputDialog(project,
                                                          ClangdBundle.message("language.cpp.clangd.filters.action.description"),
                                                          ClangdBundle.message("language.cpp.clangd.filters.action.title"),
                                                          settings.getClangdMessagesFilters(), Messages.getQuestionIcon(),
                                                          null);
    // A null result, as on cancel, keeps the stored filters; any other text, empty included,
    // replaces them.
    if (newFilters != null) {
      settings.setClangdMessagesFilters(newFilters);
    }
  }
}
