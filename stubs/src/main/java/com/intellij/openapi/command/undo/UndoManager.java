// Stand-in for the host platform's UndoManager: the project's undo history; here it only records which files had changes that cannot be undone.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class UndoManager {
  private static final Key<UndoManager> KEY = Key.create("UndoManager");
  private final List<DocumentReference> myNonUndoable = new ArrayList<>();

  public static synchronized @NotNull UndoManager getInstance(@NotNull Project project) {
    UndoManager manager = project.getUserData(KEY);
    if (manager == null) {
      manager = new UndoManager();
      project.putUserData(KEY, manager);
    }
    return manager;
  }

  public void nonundoableActionPerformed(@NotNull DocumentReference ref, boolean isGlobal) {
    myNonUndoable.add(ref);
  }
}
