/*
 * Builds the window title for a file: Swift module files get their module's presentable text, and
 * any other file falls back to the platform's default title.
 */
package com.jetbrains.cidr.ide;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.impl.PlatformFrameTitleBuilder;
import com.jetbrains.swift.codeinsight.resolve.module.SwiftModuleUtil;

import org.jetbrains.annotations.NotNull;

final class AppCodeFrameTitleBuilder extends PlatformFrameTitleBuilder {
  @Override
  public String getFileTitle(@NotNull Project project, @NotNull VirtualFile file) {
    if (SwiftModuleUtil.isModuleFile(file)) {
      return SwiftModuleUtil.getModulePresentableText(file);
    }
    return super.getFileTitle(project, file);
  }
}
