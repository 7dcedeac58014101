package com.jetbrains.cidr.lang.daemon.clang.tidy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the checks dialog shows about a check: an HTML page for its preview pane, or a tooltip when
 * no check has a page.
 */
public interface InspectionDescriptionProvider {
  boolean hasAnyHtmlDescription();

  boolean hasHtmlDescription(@NotNull String checkName);

  @Nullable
  String getHtmlDescription(@NotNull String checkName);

  @Nullable
  String getTooltip(@NotNull String checkName);
}
