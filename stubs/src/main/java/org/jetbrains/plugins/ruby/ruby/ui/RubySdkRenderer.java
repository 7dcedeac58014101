// Stand-in for the Ruby plug-in's RubySdkRenderer: shows a Ruby SDK in a list by its name.
package org.jetbrains.plugins.ruby.ruby.ui;

import com.intellij.openapi.projectRoots.Sdk;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import java.awt.Component;

public class RubySdkRenderer extends DefaultListCellRenderer {
  public RubySdkRenderer(boolean showVersion, boolean showPath) {
  }

  @Override
  public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
    return super.getListCellRendererComponent(list, value instanceof Sdk sdk ? sdk.getName() : value, index, selected, focused);
  }
}
