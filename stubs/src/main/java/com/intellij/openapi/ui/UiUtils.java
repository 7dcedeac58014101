// Stand-in for the host platform's UiUtils: the placeholder text of text components.
package com.intellij.openapi.ui;

import com.intellij.util.ui.StatusText;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import java.util.Map;
import java.util.WeakHashMap;

public final class UiUtils {
  private static final Map<JComponent, StatusText> ourEmptyTexts = new WeakHashMap<>();

  private UiUtils() {
  }

  /** The text shown in {@code component} while it is empty (of its text field, for a field with a browse button). */
  public static synchronized @NotNull StatusText getEmptyText(@NotNull JComponent component) {
    if (component instanceof TextFieldWithBrowseButton field && field.getTextField() instanceof com.intellij.ui.components.JBTextField text) {
      return text.getEmptyText();
    }
    if (component instanceof com.intellij.ui.components.JBTextField text) return text.getEmptyText();
    return ourEmptyTexts.computeIfAbsent(component, c -> new StatusText());
  }

  /** Keeps {@code value} on {@code component} under {@code key}, as a client property. */
  public static <T> void putUserData(@NotNull JComponent component, @NotNull com.intellij.openapi.util.Key<T> key, @org.jetbrains.annotations.Nullable T value) {
    component.putClientProperty(key, value);
  }
}
