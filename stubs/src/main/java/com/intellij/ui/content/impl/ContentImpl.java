// Stand-in for the host platform's ContentImpl: a tab of a tool window (its component, name, icon and user data), with the
// manager that holds it.
package com.intellij.ui.content.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JComponent;

public class ContentImpl extends UserDataHolderBase implements Content {
  private final @Nullable JComponent myComponent;
  private final @Nullable String myDisplayName;
  private @Nullable ContentManager myManager;
  private @Nullable Disposable myDisposer;
  private @Nullable String myHelpId;
  private boolean myCloseable = true;
  private @Nullable Icon myIcon;
  private @Nullable Computable<? extends JComponent> myPreferredFocusedComponent;

  /**
   * The isPinnable argument is ignored by this stub, whereas the platform's ContentImpl keeps it
   * for isPinnable.
   */
  public ContentImpl(@Nullable JComponent component, @Nullable String displayName, boolean isPinnable) {
    myComponent = component;
    myDisplayName = displayName;
  }

  public @Nullable ContentManager getManager() {
    return myManager;
  }

  public void setManager(@Nullable ContentManager manager) {
    myManager = manager;
  }

  @Override
  public JComponent getComponent() {
    return myComponent;
  }

  @Override
  public String getDisplayName() {
    return myDisplayName;
  }

  @Override
  public @Nullable Disposable getDisposer() {
    return myDisposer;
  }

  @Override
  public void setDisposer(@Nullable Disposable disposer) {
    myDisposer = disposer;
  }

  @Override
  public @Nullable String getHelpId() {
    return myHelpId;
  }

  @Override
  public void setHelpId(@Nullable String helpId) {
    myHelpId = helpId;
  }

  @Override
  public boolean isCloseable() {
    return myCloseable;
  }

  @Override
  public void setCloseable(boolean closeable) {
    myCloseable = closeable;
  }

  @Override
  public @Nullable Icon getIcon() {
    return myIcon;
  }

  @Override
  public void setIcon(@Nullable Icon icon) {
    // This only stores the icon; the platform's ContentImpl also fires an icon property change to
    // its listeners.
    myIcon = icon;
  }

  /** The component that takes the focus when the tab is selected. */
  public void setPreferredFocusedComponent(@Nullable Computable<? extends JComponent> computable) {
    myPreferredFocusedComponent = computable;
  }

  public @Nullable JComponent getPreferredFocusableComponent() {
    return myPreferredFocusedComponent != null ? myPreferredFocusedComponent.compute() : myComponent;
  }
}
