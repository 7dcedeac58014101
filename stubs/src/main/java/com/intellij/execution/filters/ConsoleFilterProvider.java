// Stand-in for the host platform's ConsoleFilterProvider: the filters every console of a project gets.
package com.intellij.execution.filters;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface ConsoleFilterProvider {
  ExtensionPointName<ConsoleFilterProvider> FILTER_PROVIDERS = ExtensionPointName.create("com.intellij.consoleFilterProvider");

  Filter @NotNull [] getDefaultFilters(@NotNull Project project);
}
