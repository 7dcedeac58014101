/*
 * Type step for the new-file wizard: it offers the file templates grouped by key, gives the base
 * step its own keys for left and right state, and enables the base class's multiplatform-to-any
 * matching.
 */
package com.jetbrains.cidr.wizard;

import com.intellij.openapi.Disposable;
import com.jetbrains.cidr.xcode.templates.XcodeFileTemplate;
import com.jetbrains.cidr.xcode.templates.XcodeTemplatesManager;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public abstract class NewXcodeFileTypeStep extends NewXcodeTypeStep<XcodeFileTemplate> {
  /**
   * Key names handed to the base step for its left and right state.
   */
  @NonNls
  private static final String LEFT_STATE = "NewXcodeFile.Left";
  @NonNls
  private static final String RIGHT_STATE = "NewXcodeFile.Right";

  public NewXcodeFileTypeStep(@NotNull Disposable parent) {
    super(parent);
  }

  @Override
  protected Map<String, List<XcodeFileTemplate>> getTemplates() {
    return XcodeTemplatesManager.getFileTemplates();
  }

  @Override
  @NotNull
  protected String getLeftStateKey() {
    return LEFT_STATE;
  }

  @Override
  @NotNull
  protected String getRightStateKey() {
    return RIGHT_STATE;
  }

  @Override
  protected boolean matchMultiplatformToAny() {
    return true;
  }
}
