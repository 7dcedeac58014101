// Stand-in for the host platform's CompoundProjectViewNodeDecorator: applies every registered project-view node decorator in turn.
package com.intellij.ide.projectView.impl;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ProjectViewNodeDecorator;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class CompoundProjectViewNodeDecorator implements ProjectViewNodeDecorator {
  private static final ExtensionPointName<ProjectViewNodeDecorator> EP = ExtensionPointName.create("com.intellij.projectViewNodeDecorator");
  private static final CompoundProjectViewNodeDecorator INSTANCE = new CompoundProjectViewNodeDecorator();

  /**
   * get ignores its project and returns one shared instance in this stub, while the platform keeps
   * one decorator per project as a project service.
   */
  public static @NotNull ProjectViewNodeDecorator get(@NotNull Project project) {
    return INSTANCE;
  }

  @Override
  public void decorate(@NotNull ProjectViewNode<?> node, @NotNull PresentationData data) {
    for (ProjectViewNodeDecorator decorator : EP.getExtensionList()) {
      decorator.decorate(node, data);
    }
  }
}
