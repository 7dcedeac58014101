// Stand-in for the host platform's InspectionProfileImpl: a profile keeping which inspections were switched off; all others are on at warning level.
package com.intellij.codeInspection.ex;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InspectionProfileImpl implements InspectionProfile {
  private final Set<String> myDisabled = ConcurrentHashMap.newKeySet();

  @Override
  public boolean isToolEnabled(@Nullable HighlightDisplayKey key, @Nullable PsiElement element) {
    return key != null && !myDisabled.contains(key.toString());
  }

  @Override
  public @NotNull HighlightDisplayLevel getErrorLevel(@NotNull HighlightDisplayKey key, @Nullable PsiElement element) {
    return HighlightDisplayLevel.WARNING;
  }

  public void setToolEnabled(@NotNull String toolShortName, boolean enabled, @Nullable Project project) {
    if (enabled) myDisabled.remove(toolShortName); else myDisabled.add(toolShortName);
  }

  private final java.util.List<InspectionToolWrapper<?, ?>> myTools = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** Puts an inspection into the profile. */
  public void addTool(@NotNull InspectionToolWrapper<?, ?> tool) {
    myTools.add(tool);
  }

  @Override
  public @NotNull java.util.List<InspectionToolWrapper<?, ?>> getInspectionTools(@Nullable PsiElement element) {
    return new java.util.ArrayList<>(myTools);
  }

  /** The name the stand-in's one profile is known by. */
  public @NotNull String getName() {
    return "Default";
  }

  /** The profile's inspections that are on. */
  public @NotNull java.util.List<Tools> getAllEnabledInspectionTools(@Nullable Project project) {
    java.util.List<Tools> result = new java.util.ArrayList<>();
    for (InspectionToolWrapper<?, ?> tool : myTools) {
      if (!myDisabled.contains(tool.getShortName())) result.add(() -> tool);
    }
    return result;
  }

  /** The profile's inspection with the short name, or null when the profile does not hold it. */
  public @Nullable ToolsImpl getToolsOrNull(@NotNull String name, @Nullable Project project) {
    for (InspectionToolWrapper<?, ?> tool : myTools) {
      if (tool.getShortName().equals(name)) return new ToolsImpl(tool, this);
    }
    return null;
  }

  boolean isToolDisabled(@NotNull String toolShortName) {
    return myDisabled.contains(toolShortName);
  }
}
