// Stand-in for the host platform's SettingsEditor: the UI that shows settings of type Settings and writes them back.
package com.intellij.openapi.options;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public abstract class SettingsEditor<Settings> implements Disposable {
  private JComponent myComponent;

  protected abstract void resetEditorFrom(@NotNull Settings s);

  protected abstract void applyEditorTo(@NotNull Settings s) throws ConfigurationException;

  protected abstract @NotNull JComponent createEditor();

  public final void resetFrom(@NotNull Settings s) {
    resetEditorFrom(s);
  }

  public final void applyTo(@NotNull Settings s) throws ConfigurationException {
    applyEditorTo(s);
  }

  public final @NotNull JComponent getComponent() {
    if (myComponent == null) {
      myComponent = createEditor();
    }
    return myComponent;
  }

  protected void disposeEditor() {
  }

  @Override
  public void dispose() {
    disposeEditor();
  }
}
