// Stand-in for the host platform's AnalysisScope: the files of a project an inspection run covers.
package com.intellij.analysis;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AnalysisScope {
  private final Project myProject;
  private final List<VirtualFile> myFiles;

  public AnalysisScope(@NotNull Project project, @NotNull Collection<? extends VirtualFile> files) {
    myProject = project;
    myFiles = new ArrayList<>(files);
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  /** Hands each file of the scope to the processor until it answers false; false then. */
  public boolean accept(@NotNull Processor<? super VirtualFile> processor) {
    for (VirtualFile file : myFiles) {
      if (!processor.process(file)) return false;
    }
    return true;
  }
}
