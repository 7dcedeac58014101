// Stand-in for the host platform's SmartHashSet: a set optimised for few elements; here a plain HashSet.
package com.intellij.util.containers;

import java.util.Collection;
import java.util.HashSet;

public class SmartHashSet<T> extends HashSet<T> {
  public SmartHashSet() {
  }

  public SmartHashSet(Collection<? extends T> elements) {
    super(elements);
  }
}
