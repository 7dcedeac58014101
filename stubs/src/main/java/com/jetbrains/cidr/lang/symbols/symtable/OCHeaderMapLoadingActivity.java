// Stand-in for the C/C++ symbol-table building engine's OCHeaderMapLoadingActivity: collects the header search roots of the project's resolve configurations.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashSet;
import java.util.Set;

public final class OCHeaderMapLoadingActivity {
  private OCHeaderMapLoadingActivity() {
  }

  /** The header search roots of every language of every configuration; no header maps are loaded here. */
  public static @NotNull Set<HeadersSearchRoot> getAllHeaderRoots(@NotNull Project project,
                                                                 @NotNull ProgressIndicator indicator,
                                                                 boolean forModuleMaps) {
    Set<HeadersSearchRoot> roots = new LinkedHashSet<>();
    for (OCResolveConfiguration configuration : OCWorkspace.getInstance(project).getConfigurations()) {
      indicator.checkCanceled();
      for (OCLanguageKind kind : configuration.getEnabledLanguageKinds()) {
        roots.addAll(configuration.getCompilerSettings(kind).getHeadersSearchRoots().getAllRoots());
      }
    }
    return roots;
  }
}
