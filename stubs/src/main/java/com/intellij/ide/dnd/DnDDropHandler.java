// Stand-in for the host platform's DnDDropHandler: what a drop does.
package com.intellij.ide.dnd;

public interface DnDDropHandler {
  void drop(DnDEvent event);
}
