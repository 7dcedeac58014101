// Stand-in for the host platform's CodeStyleAbstractConfigurable: a code style settings page built on the panel it creates.
package com.intellij.application.options;

import com.intellij.openapi.options.Configurable;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public abstract class CodeStyleAbstractConfigurable implements Configurable {
  private final CodeStyleSettings mySettings;
  private final CodeStyleSettings myCurrentSettings;
  private final String myDisplayName;
  private CodeStyleAbstractPanel myPanel;

  public CodeStyleAbstractConfigurable(@NotNull CodeStyleSettings settings, @NotNull CodeStyleSettings cloneSettings, String displayName) {
    mySettings = settings;
    myCurrentSettings = cloneSettings;
    myDisplayName = displayName;
  }

  protected abstract @NotNull CodeStyleAbstractPanel createPanel(@NotNull CodeStyleSettings settings);

  public @NotNull CodeStyleSettings getCurrentSettings() {
    return myCurrentSettings;
  }

  public @NotNull CodeStyleAbstractPanel getPanel() {
    if (myPanel == null) myPanel = createPanel(mySettings);
    return myPanel;
  }

  @Override
  public String getDisplayName() {
    return myDisplayName;
  }

  /** No Swing component here: the panel is made without a screen. */
  @Override
  public JComponent createComponent() {
    getPanel();
    return null;
  }

  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public void apply() {
  }
}
