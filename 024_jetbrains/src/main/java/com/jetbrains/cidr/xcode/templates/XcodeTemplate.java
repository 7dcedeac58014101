/*
 * Abstract contract for Xcode templates: a display name, a description, small and bigger icons,
 * and populate, which takes a macro map and an optional project and returns a String.
 */
package com.jetbrains.cidr.xcode.templates;

import com.intellij.openapi.project.Project;

import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public abstract class XcodeTemplate {
  public abstract String populate(Map<String, Object> macros, @Nullable Project project);

  public abstract String getDescription();

  public abstract Icon getBiggerIcon();

  public abstract String getDisplayName();

  public abstract Icon getIcon();
}
