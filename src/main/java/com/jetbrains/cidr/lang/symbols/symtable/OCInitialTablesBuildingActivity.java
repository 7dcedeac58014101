/*
 * At project startup, outside unit-test mode, asks the project's symbol tables building activity
 * to rebuild symbols; being DumbAware lets it run while indexing is still in progress.
 */
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;

import org.jetbrains.annotations.NotNull;

final class OCInitialTablesBuildingActivity implements StartupActivity.DumbAware {
  public void runActivity(@NotNull Project project) {
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      OCSymbolTablesBuildingActivity.getInstance(project).rebuildSymbols();
    }
  }
}
