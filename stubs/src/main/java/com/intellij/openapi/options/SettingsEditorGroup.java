// Stand-in for the host platform's SettingsEditorGroup: named settings editors shown as tabs.
package com.intellij.openapi.options;

import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import java.util.ArrayList;
import java.util.List;

public class SettingsEditorGroup<T> extends SettingsEditor<T> {
  private final List<Pair<String, SettingsEditor<T>>> myEditors = new ArrayList<>();

  @SuppressWarnings("unchecked")
  public <E extends T> void addEditor(@NotNull String name, @NotNull SettingsEditor<E> editor) {
    myEditors.add(Pair.create(name, (SettingsEditor<T>)editor));
  }

  public @NotNull List<Pair<String, SettingsEditor<T>>> getEditors() {
    return myEditors;
  }

  @Override
  protected void resetEditorFrom(@NotNull T t) {
    for (Pair<String, SettingsEditor<T>> each : myEditors) each.second.resetFrom(t);
  }

  @Override
  protected void applyEditorTo(@NotNull T t) throws ConfigurationException {
    for (Pair<String, SettingsEditor<T>> each : myEditors) each.second.applyTo(t);
  }

  /**
   * Builds one tab per editor, in the order they were added; the platform's SettingsEditorGroup
   * throws UnsupportedOperationException here instead.
   */
  @Override
  protected @NotNull JComponent createEditor() {
    JTabbedPane tabs = new JTabbedPane();
    for (Pair<String, SettingsEditor<T>> each : myEditors) tabs.addTab(each.first, each.second.getComponent());
    return tabs;
  }
}
