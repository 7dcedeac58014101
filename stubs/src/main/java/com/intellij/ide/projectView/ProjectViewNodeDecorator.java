// Stand-in for the host platform's ProjectViewNodeDecorator: an extension that changes how project-view nodes look.
package com.intellij.ide.projectView;

import org.jetbrains.annotations.NotNull;

public interface ProjectViewNodeDecorator {
  void decorate(@NotNull ProjectViewNode<?> node, @NotNull PresentationData data);
}
