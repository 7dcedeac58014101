// Stand-in for the host platform's ModuleRendererFactory: makes the renderer of the module label that navigation popups show
// beside an item, for the items it handles.
package com.intellij.ide.util;

import javax.swing.DefaultListCellRenderer;

public abstract class ModuleRendererFactory {
  public abstract DefaultListCellRenderer getModuleRenderer();

  protected abstract boolean handles(Object element);

  /** Whether the renderer also shows the item's location. */
  public boolean rendersLocationString() {
    return false;
  }
}
