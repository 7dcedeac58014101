package com.jetbrains.cidr.lang.daemon.clang.tidy;

import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Clang-Tidy check descriptions: no check pages ship here, so each check is described by the
 * address of its page on the Clang-Tidy site, shown as its tooltip.
 */
public class ClangTidyInspectionDescriptionProvider implements InspectionDescriptionProvider {
  @Override
  public boolean hasAnyHtmlDescription() {
    return false;
  }

  @Override
  public boolean hasHtmlDescription(@NotNull String checkName) {
    return false;
  }

  @Override
  public @Nullable String getHtmlDescription(@NotNull String checkName) {
    return null;
  }

  @Override
  public @Nullable String getTooltip(@NotNull String checkName) {
    return StringUtil.nullize(CommonClangTidyUtil.buildClangTidyHelpPage(checkName));
  }
}
