// Stand-in for the host platform's SimpleToolWindowPanel: a panel with a toolbar and a content component.
package com.intellij.openapi.ui;

import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

/**
 * Puts the toolbar above the content when vertical, else to its left; the borderless argument is
 * ignored here, while the platform uses it for the panel's border.
 */
public class SimpleToolWindowPanel extends JPanel {
  private final boolean myVertical;
  private @Nullable JComponent myToolbar;
  private @Nullable JComponent myContent;

  public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
    super(new BorderLayout());
    myVertical = vertical;
  }

  public SimpleToolWindowPanel(boolean vertical) {
    this(vertical, false);
  }

  public void setToolbar(@Nullable JComponent toolbar) {
    if (myToolbar != null) remove(myToolbar);
    myToolbar = toolbar;
    if (toolbar != null) add(toolbar, myVertical ? BorderLayout.NORTH : BorderLayout.WEST);
  }

  public @Nullable JComponent getToolbar() {
    return myToolbar;
  }

  public void setContent(@Nullable JComponent content) {
    if (myContent != null) remove(myContent);
    myContent = content;
    if (content != null) add(content, BorderLayout.CENTER);
  }

  public @Nullable JComponent getContent() {
    return myContent;
  }
}
