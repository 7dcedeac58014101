// Stand-in for the host platform's NamedConfigurable: a settings page of one named object, whose
// component is its options panel under an optional name field.
package com.intellij.openapi.ui;

import com.intellij.openapi.options.Configurable;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;

public abstract class NamedConfigurable<T> implements Configurable {
  private final JTextField myNameField = new JTextField();
  private final @Nullable Runnable myUpdateTree;
  private boolean myNameFieldShown = true;
  private JPanel myWholePanel;

  protected NamedConfigurable(boolean isNameEditable, @Nullable Runnable updateTree) {
    myNameField.setEditable(isNameEditable);
    myUpdateTree = updateTree;
  }

  protected NamedConfigurable() {
    this(false, null);
  }

  public abstract void setDisplayName(String name);

  public abstract T getEditableObject();

  public abstract String getBannerSlogan();

  public abstract JComponent createOptionsPanel();

  public void setNameFieldShown(boolean shown) {
    myNameFieldShown = shown;
    myNameField.setVisible(shown);
  }

  public @Nullable Icon getIcon(boolean expanded) {
    return null;
  }

  /** Tells the tree of pages that the name, icon or state of this page changed. */
  protected void updateName() {
    if (myUpdateTree != null) myUpdateTree.run();
  }

  @Override
  public JComponent createComponent() {
    if (myWholePanel == null) {
      myWholePanel = new JPanel(new BorderLayout());
      myNameField.setText(getDisplayName());
      myNameField.setVisible(myNameFieldShown);
      myWholePanel.add(myNameField, BorderLayout.NORTH);
      myWholePanel.add(createOptionsPanel(), BorderLayout.CENTER);
    }
    return myWholePanel;
  }

  @Override
  public void disposeUIResources() {
    myWholePanel = null;
  }
}
