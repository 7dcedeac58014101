/*
 * Base for directory project generators that places them in the Other group, with a fixed internal
 * group name and a display name read from the message bundle on each call.
 */
package com.jetbrains.cidr.cpp.cmake.projectWizard.generators;

import com.intellij.platform.DirectoryProjectGeneratorBase;
import com.jetbrains.cidr.cpp.CPPBundle;

import java.util.function.Supplier;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CLionProjectGenerator<T> extends DirectoryProjectGeneratorBase<T> {

  @NonNls
  public static final String OTHER_PROJECT_GROUP_NAME = "Other";
  public final static Supplier<@Nls String> OTHER_PROJECT_GROUP_DISPLAY_NAME = CPPBundle.messagePointer("other.project.group.name");

  public @NotNull String getGroupName() {
    return OTHER_PROJECT_GROUP_NAME;
  }

  public @Nls @NotNull String getGroupDisplayName() {
    return OTHER_PROJECT_GROUP_DISPLAY_NAME.get();
  }

  @Nullable
  public JComponent getSettingsPanel() {
    return null;
  }
}
