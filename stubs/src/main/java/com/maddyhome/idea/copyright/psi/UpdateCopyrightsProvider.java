// Stand-in for the copyright plugin's UpdateCopyrightsProvider: the extension that makes the updater of a file type.
package com.maddyhome.idea.copyright.psi;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.maddyhome.idea.copyright.CopyrightProfile;
import org.jetbrains.annotations.NotNull;

public abstract class UpdateCopyrightsProvider {
  /** The updater that finds and replaces the notice in the file. */
  public abstract @NotNull UpdatePsiFileCopyright createInstance(@NotNull Project project, @NotNull Module module, @NotNull VirtualFile file,
                                                                 @NotNull CopyrightProfile options);
}
