// Stand-in for the host platform's ProblemsCollector: the project's problems shown in the Problems tool window, by file.
package com.intellij.analysis.problemsView;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Service(Service.Level.PROJECT)
public final class ProblemsCollector {
  private final Map<VirtualFile, Set<FileProblem>> myProblems = new LinkedHashMap<>();

  public synchronized void problemAppeared(@NotNull Problem problem) {
    // Only file problems are stored, and any other problem is dropped, whereas the platform
    // collector also keeps problems not tied to a file and tells listeners of each change.
    if (problem instanceof FileProblem fileProblem) {
      myProblems.computeIfAbsent(fileProblem.getFile(), file -> new LinkedHashSet<>()).add(fileProblem);
    }
  }

  public synchronized void problemDisappeared(@NotNull Problem problem) {
    if (problem instanceof FileProblem fileProblem) {
      Set<FileProblem> problems = myProblems.get(fileProblem.getFile());
      if (problems != null && problems.remove(fileProblem) && problems.isEmpty()) {
        myProblems.remove(fileProblem.getFile());
      }
    }
  }

  public synchronized @NotNull Collection<Problem> getFileProblems(@NotNull VirtualFile file) {
    Set<FileProblem> problems = myProblems.get(file);
    return problems == null ? List.of() : new ArrayList<>(problems);
  }

  public synchronized @NotNull Collection<VirtualFile> getProblemFiles() {
    return new ArrayList<>(myProblems.keySet());
  }
}
