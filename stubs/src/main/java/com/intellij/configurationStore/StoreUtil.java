// Stand-in for the host platform's StoreUtil: writes unsaved documents (and, in the host, settings) to disk.
package com.intellij.configurationStore;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class StoreUtil {
  private StoreUtil() {
  }

  /** Saves all open documents; settings are kept in memory here, so there is nothing else to write. */
  public static void saveDocumentsAndProjectSettings(@NotNull Project project) {
    FileDocumentManager.getInstance().saveAllDocuments();
  }
}
