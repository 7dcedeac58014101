// Stand-in for the host platform's CustomStepProjectGenerator: a generator that brings its own wizard step.
package com.intellij.ide.util.projectWizard;

import com.intellij.openapi.wm.impl.welcomeScreen.AbstractActionWithPanel;
import com.intellij.platform.DirectoryProjectGenerator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CustomStepProjectGenerator<T> {
  @NotNull AbstractActionWithPanel createStep(@Nullable DirectoryProjectGenerator<T> projectGenerator,
                                              @Nullable AbstractNewProjectStep.AbstractCallback<T> callback);
}
