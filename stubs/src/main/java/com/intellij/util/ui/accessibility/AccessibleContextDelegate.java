// Stand-in for the host platform's AccessibleContextDelegate: an accessible context that answers as the one it wraps,
// with the parent a subclass names.
package com.intellij.util.ui.accessibility;

import org.jetbrains.annotations.NotNull;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleStateSet;
import java.awt.Container;
import java.util.Locale;

/**
 * Only these methods forward to the wrapped context; description, component, action, text and
 * value fall back to AccessibleContext defaults, where the platform class forwards them.
 */
public abstract class AccessibleContextDelegate extends AccessibleContext {
  private final AccessibleContext myContext;

  public AccessibleContextDelegate(@NotNull AccessibleContext context) {
    myContext = context;
  }

  protected abstract Container getDelegateParent();

  @Override
  public String getAccessibleName() {
    return myContext.getAccessibleName();
  }

  @Override
  public Accessible getAccessibleParent() {
    Container parent = getDelegateParent();
    return parent instanceof Accessible accessible ? accessible : null;
  }

  @Override
  public AccessibleRole getAccessibleRole() {
    return myContext.getAccessibleRole();
  }

  @Override
  public AccessibleStateSet getAccessibleStateSet() {
    return myContext.getAccessibleStateSet();
  }

  @Override
  public int getAccessibleIndexInParent() {
    return myContext.getAccessibleIndexInParent();
  }

  @Override
  public int getAccessibleChildrenCount() {
    return myContext.getAccessibleChildrenCount();
  }

  @Override
  public Accessible getAccessibleChild(int i) {
    return myContext.getAccessibleChild(i);
  }

  @Override
  public Locale getLocale() {
    return myContext.getLocale();
  }
}
