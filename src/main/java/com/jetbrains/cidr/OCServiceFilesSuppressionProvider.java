/*
 * Turns off inspections by default for files with the extensions xib, plist or xcscheme, and
 * returns no setting for every other file.
 */
package com.jetbrains.cidr;

import com.intellij.codeInsight.daemon.impl.analysis.DefaultHighlightingSettingProvider;
import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSetting;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCServiceFilesSuppressionProvider extends DefaultHighlightingSettingProvider {
  private static final Set<@NonNls String> STOP_LIST = ContainerUtil.set("xib", "plist", "xcscheme");

  @Override
  public @Nullable FileHighlightingSetting getDefaultSetting(@NotNull Project project, @NotNull VirtualFile file) {
    // The extension match is exact and case-sensitive, so XIB is not caught, and a file without an
    // extension never matches.
    return STOP_LIST.contains(file.getExtension()) ? FileHighlightingSetting.SKIP_INSPECTION : null;
  }
}
