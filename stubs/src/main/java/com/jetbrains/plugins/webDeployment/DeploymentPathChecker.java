// Stand-in for the web deployment plug-in's DeploymentPathChecker: finds a path reached twice in one scan (symlink loops).
package com.jetbrains.plugins.webDeployment;

import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class DeploymentPathChecker {
  private final Map<String, FileObject> myProcessed = new HashMap<>();

  public void initProcessing() {
    myProcessed.clear();
  }

  /** The file first seen at the same real path in this scan, or null (and the file is recorded). */
  public @Nullable FileObject getAlreadyProcessedFileObject(@NotNull FileObject file) {
    String key = file.getName().getPath();
    try {
      key = Path.of(key).toRealPath().toString();
    }
    catch (Exception ignored) {
      // a path that is not on this machine's disk is compared as it is written
    }
    FileObject previous = myProcessed.get(key);
    if (previous == null) myProcessed.put(key, file);
    return previous;
  }
}
