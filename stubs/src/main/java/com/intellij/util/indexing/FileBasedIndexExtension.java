// Stand-in for the host platform's FileBasedIndexExtension: an index over files, registered under
// com.intellij.fileBasedIndex.
package com.intellij.util.indexing;

import com.intellij.util.io.KeyDescriptor;
import org.jetbrains.annotations.NotNull;

public abstract class FileBasedIndexExtension<K, V> {
  public abstract @NotNull ID<K, V> getName();

  public abstract @NotNull DataIndexer<K, V, FileContent> getIndexer();

  public abstract @NotNull KeyDescriptor<K> getKeyDescriptor();

  public abstract int getVersion();

  public abstract @NotNull FileBasedIndex.InputFilter getInputFilter();

  public abstract boolean dependsOnFileContent();
}
