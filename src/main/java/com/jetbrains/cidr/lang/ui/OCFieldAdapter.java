package com.jetbrains.cidr.lang.ui;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a completing text field offers: the values it collects from the project, how each is shown,
 * and the part of the typed text they are matched against.
 */
public interface OCFieldAdapter<T> {
  @NotNull
  String getName(T element);

  @Nullable
  Icon getIcon(T element);

  @Nullable
  String getTypeText(T element);

  @NotNull
  String getReadableName(T element);

  @NotNull
  PrefixMatcher createPrefixMatcher(@NotNull String prefix);

  /**
   * The part of the text before the offset that the values are matched against.
   */
  @Nullable
  String getPrefix(@NotNull String text, int offset);

  /**
   * The values of the project that the condition accepts (all of them when it is null).
   */
  @NotNull
  Collection<T> collectValuesFromProject(@NotNull Project project, @Nullable Condition<T> condition);
}
