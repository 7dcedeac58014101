/*
 * Reports, for the project's usage statistics under one group id, which clangd settings are
 * switched on: "errors" when clangd shows errors and "tidy" when clang-tidy runs through clangd.
 * Each collection reads the current settings afresh, so the set has zero, one or two entries.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ClangdUsagesCollector extends ProjectUsagesCollector {
  @NotNull
  @Override
  public Set<UsageDescriptor> getUsages(@NotNull Project project) {
    final ClangdSettings settings = ClangdSettings.getInstance(project);
    // Sized for the two usages that can be added below.
    final List<String> usages = new ArrayList<>(2);

    if (settings.isClangdShowErrors()) {
      usages.add("errors");
    }

    if (settings.isClangTidyViaClangd()) {
      usages.add("tidy");
    }

    // Turns each collected name into a usage descriptor; with both settings on the result is
    // {"errors", "tidy"}, with neither it is empty.
    return ContainerUtil.map2Set(usages, s -> new UsageDescriptor(s));
  }

  @NotNull
  @Override
  public String getGroupId() {
    return "oc.clangd.enabled";
  }
}
