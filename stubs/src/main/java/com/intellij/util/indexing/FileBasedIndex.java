// Stand-in for the host platform's FileBasedIndex: the indexes over the project's files; no files are indexed here,
// so queries find nothing.
package com.intellij.util.indexing;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileBasedIndex {
  private static final FileBasedIndex INSTANCE = new FileBasedIndex();

  public static @NotNull FileBasedIndex getInstance() {
    return INSTANCE;
  }

  @FunctionalInterface
  public interface InputFilter {
    boolean acceptInput(@NotNull VirtualFile file);
  }

  @FunctionalInterface
  public interface ValueProcessor<V> {
    boolean process(@NotNull VirtualFile file, V value);
  }

  /** Calls [processor] for every file holding [dataKey] in the index; none does here. Returns whether all calls went on. */
  public <K, V> boolean processValues(@NotNull ID<K, V> indexId, @NotNull K dataKey, @Nullable VirtualFile inFile,
                                      @NotNull ValueProcessor<? super V> processor, @NotNull GlobalSearchScope filter) {
    return true;
  }

  /** Hands every file under the project's base directory to [processor] until it answers false. */
  public boolean iterateIndexableFiles(@NotNull com.intellij.openapi.roots.ContentIterator processor,
                                       @NotNull com.intellij.openapi.project.Project project,
                                       @Nullable com.intellij.openapi.progress.ProgressIndicator indicator) {
    VirtualFile base = project.getBaseDir();
    return base == null || iterate(base, processor);
  }

  private static boolean iterate(@NotNull VirtualFile file, @NotNull com.intellij.openapi.roots.ContentIterator processor) {
    if (!file.isDirectory()) return processor.processFile(file);
    VirtualFile[] children = file.getChildren();
    if (children != null) {
      for (VirtualFile child : children) {
        if (!iterate(child, processor)) return false;
      }
    }
    return true;
  }
}
