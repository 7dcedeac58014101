package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the test run configuration editors that check the suite and test while they are typed
 * (lightweight validation); with it on, the run configuration data leaves that check to the editor.
 */
public abstract class CidrTestRunConfigurationEditorWithLWValidation {
  public static boolean isLWValidationOn(@NotNull Project project) {
    return Registry.is("cidr.test.lw.validation", false);
  }
}
