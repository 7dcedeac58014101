/*
 * Template-choice step of the Xcode project wizard, supplying project templates and the keys under
 * which the shared component remembers its list selections.
 */
package com.jetbrains.cidr.wizard;

import com.intellij.openapi.Disposable;
import com.jetbrains.cidr.xcode.templates.XcodeProjectTemplate;
import com.jetbrains.cidr.xcode.templates.XcodeTemplatesManager;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public abstract class NewXcodeProjectTypeStep extends NewXcodeTypeStep<XcodeProjectTemplate> {
  @NonNls private static final String LEFT_STATE = "NewXcodeProject.Left";
  @NonNls private static final String RIGHT_STATE = "NewXcodeProject.Right";

  private final boolean myProjectWizard;

  public NewXcodeProjectTypeStep(boolean projectWizard, @NotNull Disposable parent) {
    super(parent);
    myProjectWizard = projectWizard;
  }

  @Override
  protected Map<String, List<XcodeProjectTemplate>> getTemplates() {
    // Passes the negation of the flag, so the project wizard passes false and the target wizard
    // passes true.
    return XcodeTemplatesManager.getProjectTemplates(!myProjectWizard);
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
    // With false, the base step puts Multiplatform templates in their own group and matches
    // platform templates without treating multiplatform as matching every platform.
    return false;
  }
}
