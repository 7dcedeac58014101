// Stand-in for the host platform's UI designer Property: a named, possibly nested property of a container, with its renderer and editor.
package com.intellij.designer.model;

import com.intellij.designer.propertyTable.PropertyEditor;
import com.intellij.designer.propertyTable.PropertyRenderer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * A named property node that keeps its parent; the base methods give no children and a null value,
 * and always report the default state.
 */
public abstract class Property<T extends PropertiesContainer> {
  private final Property<T> myParent;
  private final String myName;

  @SuppressWarnings("unchecked")
  public Property(@Nullable Property parent, @NotNull String name) {
    myParent = parent;
    myName = name;
  }

  public @Nullable Property<T> getParent() {
    return myParent;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull List<? extends Property<T>> getChildren(@Nullable T container) {
    return Collections.emptyList();
  }

  public @Nullable Object getValue(@NotNull T container) throws Exception {
    return null;
  }

  public void setValue(@NotNull T container, @Nullable Object value) throws Exception {
  }

  public boolean isDefaultValue(@NotNull T container) throws Exception {
    return true;
  }

  public void setDefaultValue(@NotNull T container) throws Exception {
  }

  public abstract @NotNull PropertyRenderer getRenderer();

  public abstract @Nullable PropertyEditor getEditor();
}
