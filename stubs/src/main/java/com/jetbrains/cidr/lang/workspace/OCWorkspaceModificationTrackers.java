// Stand-in for the C/C++ language engine's OCWorkspaceModificationTrackers: the trackers counting the changes of the resolve
// configurations, their source files and compiler settings, and the selected configuration.
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;

public interface OCWorkspaceModificationTrackers {
  @NotNull ModificationTracker getResolveConfigurationsTracker();

  @NotNull ModificationTracker getSourceFilesTracker();

  @NotNull ModificationTracker getCompilerSettingsTracker();

  @NotNull ModificationTracker getSelectedResolveConfigurationTracker();
}
