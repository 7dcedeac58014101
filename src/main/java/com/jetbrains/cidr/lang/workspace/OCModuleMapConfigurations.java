/*
 * Project-level service that answers module-map questions about header search roots and Apple
 * frameworks. Callers get it through getInstance. In this class every answer is empty: no root
 * counts as a framework search root, the consumer receives no public headers, and the framework
 * include list is empty.
 */
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.modulemap.AllowedModules;
import com.jetbrains.cidr.lang.workspace.headerRoots.AppleFramework;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class OCModuleMapConfigurations {
  public static OCModuleMapConfigurations getInstance(@NotNull Project project) {
    return project.getService(OCModuleMapConfigurations.class);
  }

  public boolean isFrameworkSearchRoot(@NotNull HeadersSearchRoot root) {
    return false;
  }

  public void providePublicHeadersForRoot(@NotNull HeadersSearchRoot root, @NotNull AllowedModules allowedModules, @NotNull Consumer<? super VirtualFile> processor) {
  }

  public List<VirtualFile> getPublicHeadersToInclude(@NotNull AppleFramework framework) {
    return Collections.emptyList();
  }
}
