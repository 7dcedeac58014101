package com.jetbrains.cidr.lang.inspections;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * An inspection run as one of the product's own clang-tidy checks: the check is named by
 * getCheckName, reports clang-tidy's message as it is and is suppressed under its check name.
 */
public abstract class OurClangTidyInspection extends ClangTidyInspectionBase {
  @NotNull
  public abstract String getCheckName();

  @NotNull
  @Override
  public String getMessage(@NotNull String clangTidyMessage, boolean batch) {
    return clangTidyMessage;
  }

  /**
   * The product's own checks are switched by their inspection settings, not by a check list in a
   * clang-tidy configuration file.
   */
  @Override
  public boolean canBeDisabledByClangTidyCheckName(@NotNull VirtualFile file, @NotNull Project project) {
    return false;
  }

  @NotNull
  @Override
  public String getSuppressName(@NotNull String clangTidyCheckName) {
    return getCheckName();
  }
}
