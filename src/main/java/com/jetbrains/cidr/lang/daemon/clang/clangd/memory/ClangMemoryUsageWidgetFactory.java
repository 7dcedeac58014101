/*
 * Puts the clangd memory widget on the status bar: isAvailable decides per project, and
 * createWidget then builds a ClangMemoryUsagePanel for that project.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.memory;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Puts the clangd memory widget on the status bar of projects that have a clangd service provider.
 */
public final class ClangMemoryUsageWidgetFactory implements StatusBarWidgetFactory {
  @Override
  public @NotNull String getId() {
    // The id is the panel's own WIDGET_ID, so the factory and the widget it creates report the
    // same id.
    return ClangMemoryUsagePanel.WIDGET_ID;
  }

  @Override
  public @NotNull String getDisplayName() {
    return ClangdBundle.message("language.cpp.clangd.memory.usage.widget.name");
  }

  @Override
  public boolean isAvailable(@NotNull Project project) {
    // Only whether a provider exists is checked, not whether clangd has started.
    return ClangLanguageServiceProvider.getProvider(project) != null;
  }

  @Override
  public @NotNull StatusBarWidget createWidget(@NotNull Project project) {
    return new ClangMemoryUsagePanel(project);
  }
}
