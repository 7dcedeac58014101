// Stand-in for the host platform's HashSet: a java.util.HashSet.
package com.intellij.util.containers;

import java.util.Collection;

public class HashSet<E> extends java.util.HashSet<E> {
  public HashSet() {
  }

  public HashSet(Collection<? extends E> collection) {
    super(collection);
  }
}
