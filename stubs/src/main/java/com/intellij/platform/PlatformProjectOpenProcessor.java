// Stand-in for the host platform's PlatformProjectOpenProcessor: opens any directory as a plain project.
package com.intellij.platform;

import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.projectImport.ProjectOpenProcessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlatformProjectOpenProcessor extends ProjectOpenProcessor {
  private static final PlatformProjectOpenProcessor INSTANCE = new PlatformProjectOpenProcessor();

  public static @NotNull PlatformProjectOpenProcessor getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull String getName() {
    return "text editor";
  }

  @Override
  public boolean canOpenProject(@NotNull VirtualFile file) {
    return file.isDirectory();
  }

  @Override
  public @Nullable Project doOpenProject(@NotNull VirtualFile virtualFile, @Nullable Project projectToClose, boolean forceOpenInNewFrame) {
    VirtualFile dir = virtualFile.isDirectory() ? virtualFile : virtualFile.getParent();
    return dir == null ? null : ProjectUtil.openOrImport(dir.toNioPath(), projectToClose, forceOpenInNewFrame);
  }

  /** Whether the project was made up to open a lone file; this stand-in opens a lone file's directory, so never. */
  public static boolean isTempProject(@NotNull Project project) {
    return false;
  }
}
