// Stand-in for the host platform's DnDTargetChecker: whether a drop is possible where the mouse is.
package com.intellij.ide.dnd;

public interface DnDTargetChecker {
  boolean update(DnDEvent event);
}
