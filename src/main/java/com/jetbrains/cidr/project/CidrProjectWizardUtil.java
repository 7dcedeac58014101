package com.jetbrains.cidr.project;

import com.intellij.openapi.util.Key;

public final class CidrProjectWizardUtil {
  /** Set on a project while the new-project wizard generates its files. */
  public static final Key<Boolean> NEW_PROJECT_GENERATION_IN_PROGRESS = Key.create("CidrProjectWizardUtil.NEW_PROJECT_GENERATION_IN_PROGRESS");

  private CidrProjectWizardUtil() {
  }
}
