// Stand-in for the host platform's ScalarIndexExtension: an index that keeps keys only.
package com.intellij.util.indexing;

public abstract class ScalarIndexExtension<K> extends FileBasedIndexExtension<K, Void> {
}
