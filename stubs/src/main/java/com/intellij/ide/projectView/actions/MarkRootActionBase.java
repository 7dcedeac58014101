// Stand-in for the host platform's MarkRootActionBase: the project view action that marks the selected directories of a module.
package com.intellij.ide.projectView.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

public abstract class MarkRootActionBase extends DumbAwareAction {
  public MarkRootActionBase() {
  }

  public MarkRootActionBase(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    super(text, description, icon);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Module module = e.getData(PlatformCoreDataKeys.MODULE);
    VirtualFile[] files = e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY);
    if (module == null || files == null) return;
    modifyRoots(e, module, files);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    Module module = e.getData(PlatformCoreDataKeys.MODULE);
    VirtualFile[] files = e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY);
    boolean enabled = module != null && files != null && isEnabled(new RootsSelection(files), module);
    e.getPresentation().setEnabledAndVisible(enabled);
  }

  /**
   * Throws here, whereas the platform's action changes the module's root model for the selected
   * files and commits it.
   */
  protected void modifyRoots(@NotNull AnActionEvent e, @NotNull Module module, VirtualFile @NotNull [] files) {
    throw new UnsupportedOperationException("No module model to modify");
  }

  protected abstract void modifyRoots(@NotNull VirtualFile file, @NotNull ContentEntry entry);

  protected abstract boolean isEnabled(@NotNull RootsSelection selection, @NotNull Module module);

  public static final class RootsSelection {
    public final List<VirtualFile> mySelectedDirectories = new ArrayList<>();
    public boolean myHaveSelectedFilesUnderSourceRoots;

    /**
     * Only collects directories and never sets myHaveSelectedFilesUnderSourceRoots, unlike the
     * platform, which also checks the selected files against the module's source roots.
     */
    public RootsSelection(VirtualFile @NotNull [] files) {
      for (VirtualFile file : files) {
        if (file.isDirectory()) mySelectedDirectories.add(file);
      }
    }
  }
}
