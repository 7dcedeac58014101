// Stand-in for the host platform's Breadcrumbs: a bar of crumbs; keeps the crumbs it is given.
package com.intellij.ui.components.breadcrumbs;

import com.intellij.openapi.editor.markup.TextAttributes;

import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.List;

public class Breadcrumbs extends JComponent {
  private final List<Crumb> crumbs = new ArrayList<>();

  public void setCrumbs(Iterable<? extends Crumb> crumbs) {
    this.crumbs.clear();
    for (Crumb crumb : crumbs) this.crumbs.add(crumb);
  }

  public List<Crumb> getCrumbs() {
    return crumbs;
  }

  protected TextAttributes getAttributes(Crumb crumb) {
    return null;
  }
}
