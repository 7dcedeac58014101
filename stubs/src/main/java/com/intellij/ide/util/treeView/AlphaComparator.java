// Stand-in for the host platform's AlphaComparator: orders tree nodes by the names they show.
package com.intellij.ide.util.treeView;

import java.util.Comparator;

public class AlphaComparator implements Comparator<NodeDescriptor<?>> {
  public static final AlphaComparator INSTANCE = new AlphaComparator();

  @Override
  public int compare(NodeDescriptor<?> o1, NodeDescriptor<?> o2) {
    return String.valueOf(o1).compareToIgnoreCase(String.valueOf(o2));
  }
}
