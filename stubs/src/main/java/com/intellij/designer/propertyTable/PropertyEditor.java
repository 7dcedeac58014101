// Stand-in for the host platform's UI designer PropertyEditor: edits a property value in a table cell and tells its listeners.
package com.intellij.designer.propertyTable;

import com.intellij.designer.model.PropertiesContainer;
import com.intellij.designer.model.PropertyContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Subclasses call the fire methods to tell each registered listener of a commit or a cancel; the
 * copy-on-write list lets a listener remove itself during a notification.
 */
public abstract class PropertyEditor {
  /** Told when an edit is committed or cancelled. */
  public interface Listener {
    void valueCommitted(@NotNull PropertyEditor source, boolean continueEditing, boolean closeEditorOnError);

    void editingCanceled(@NotNull PropertyEditor source);
  }

  private final List<Listener> myListeners = new CopyOnWriteArrayList<>();

  public abstract @NotNull JComponent getComponent(@Nullable PropertiesContainer container, @Nullable PropertyContext context,
                                                   Object value, @Nullable InplaceContext inplaceContext);

  public abstract @Nullable Object getValue() throws Exception;

  public void updateUI() {
  }

  public @Nullable JComponent getPreferredFocusedComponent() {
    return null;
  }

  public void activate() {
  }

  public void addPropertyEditorListener(@NotNull Listener listener) {
    myListeners.add(listener);
  }

  public void removePropertyEditorListener(@NotNull Listener listener) {
    myListeners.remove(listener);
  }

  protected final void fireValueCommitted(boolean continueEditing, boolean closeEditorOnError) {
    for (Listener each : myListeners) each.valueCommitted(this, continueEditing, closeEditorOnError);
  }

  protected final void fireEditingCancelled() {
    for (Listener each : myListeners) each.editingCanceled(this);
  }
}
