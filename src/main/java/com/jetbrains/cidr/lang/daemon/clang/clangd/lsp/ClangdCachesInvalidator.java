/*
 * Deletes the clangd modules directory of every open project when IDE caches are invalidated,
 * using the path that ClangdLanguageServiceProvider reports for that project.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.ide.caches.CachesInvalidator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.io.FileUtil;
import com.jetbrains.cidr.CidrLogService;

import java.io.IOException;
import java.nio.file.Path;

public final class ClangdCachesInvalidator extends CachesInvalidator {
  @Override
  public void invalidateCaches() {
    for (Project openProject : ProjectManager.getInstance().getOpenProjects()) {
      String clangdModulesPath = ClangdLanguageServiceProvider.getModulesPath(openProject);
      try {
        if (FileUtil.exists(clangdModulesPath)) {
          FileUtil.delete(Path.of(clangdModulesPath));
        }
      }
      catch (IOException ex) {
        // A failed delete is only logged, so the loop goes on to the remaining open projects.
        CidrLogService.LOG.warn(ex);
      }
    }
  }
}
