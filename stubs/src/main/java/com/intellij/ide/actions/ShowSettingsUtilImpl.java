// Stand-in for the host platform's ShowSettingsUtilImpl: opens the settings dialog at a page, with a search filter. There is no dialog here.
package com.intellij.ide.actions;

import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShowSettingsUtilImpl extends ShowSettingsUtil {
  public static void showSettingsDialog(@Nullable Project project, @Nullable String idToSelect, @Nullable String filter) {
  }
}
