// Stand-in for the host platform's GroupedElementsRenderer: a list cell made of an item component
// with an optional separator line above it.
package com.intellij.ui;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;

/**
 * List cell renderer that shows a separator above each item.
 */
public abstract class GroupedElementsRenderer {
  protected JComponent myComponent;
  protected JLabel myTextLabel;
  protected JPanel myRendererComponent;
  protected SeparatorWithText mySeparatorComponent = new SeparatorWithText();

  public GroupedElementsRenderer() {
    myComponent = createItemComponent();
    myRendererComponent = new JPanel(new BorderLayout());
    myRendererComponent.add(mySeparatorComponent, BorderLayout.NORTH);
    myRendererComponent.add(myComponent, BorderLayout.CENTER);
  }

  protected abstract JComponent createItemComponent();

  /**
   * isSelected and preferredForcedWidth are ignored in this stub; the platform colors selection
   * and forces the width.
   */
  protected final JComponent configureComponent(String text, String tooltip, Icon icon, Icon disabledIcon, boolean isSelected,
                                                boolean hasSeparatorAbove, String separatorTextAbove, int preferredForcedWidth) {
    mySeparatorComponent.setVisible(hasSeparatorAbove);
    mySeparatorComponent.setCaption(separatorTextAbove);
    if (myTextLabel != null) {
      myTextLabel.setText(text);
      myTextLabel.setIcon(icon);
      myTextLabel.setDisabledIcon(disabledIcon);
    }
    myComponent.setToolTipText(tooltip);
    myRendererComponent.setToolTipText(tooltip);
    return myRendererComponent;
  }

  public abstract static class List extends GroupedElementsRenderer {
  }
}
