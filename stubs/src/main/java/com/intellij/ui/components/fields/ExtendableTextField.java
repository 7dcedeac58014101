// Stand-in for the host platform's ExtendableTextField: a text field that can carry extra buttons.
package com.intellij.ui.components.fields;

import com.intellij.ui.components.JBTextField;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class ExtendableTextField extends JBTextField implements ExtendableTextComponent {
  private final List<Extension> myExtensions = new ArrayList<>();

  public ExtendableTextField() {
  }

  @Override
  public @NotNull List<Extension> getExtensions() {
    return new ArrayList<>(myExtensions);
  }

  @Override
  public void addExtension(@NotNull Extension extension) {
    // Only listed here, not drawn, unlike the platform's field, which shows its icon.
    myExtensions.add(extension);
  }

  public void removeExtension(@NotNull Extension extension) {
    myExtensions.remove(extension);
  }
}
