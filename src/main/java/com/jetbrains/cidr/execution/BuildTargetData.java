/*
 * A value type naming a build target by its project and target names, as run configurations store
 * and compare it. Equality and hashing use both names. toString gives the same text as
 * getDisplayString.
 */
package com.jetbrains.cidr.execution;

import com.intellij.openapi.util.text.StringUtil;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Names a build target by its project and target name, as run configurations store it.
 */
public final class BuildTargetData {
  public final @Nullable String projectName;
  public final @NotNull String targetName;

  public BuildTargetData(@Nullable String projectName, @NotNull String targetName) {
    this.projectName = projectName;
    this.targetName = targetName;
  }

  public BuildTargetData(@NotNull CidrBuildTarget<?> target) {
    this(target.getProjectName(), target.getName());
  }

  public @Nullable String getProjectName() {
    return projectName;
  }

  public @NotNull String getTargetName() {
    return targetName;
  }

  /** "project | target", or the target name alone when there is no project. */
  public @NotNull String getDisplayString() {
    // StringUtil.isEmpty treats null and "" alike here, so (null, "App") and ("", "App") both
    // display "App".
    return StringUtil.isEmpty(projectName) ? targetName : projectName + " | " + targetName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof BuildTargetData)) return false;
    BuildTargetData that = (BuildTargetData)o;
    // A null project equals only another null project, so the two targets above display alike but
    // are not equal.
    return Objects.equals(projectName, that.projectName) && targetName.equals(that.targetName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(projectName, targetName);
  }

  @Override
  public String toString() {
    return getDisplayString();
  }
}
