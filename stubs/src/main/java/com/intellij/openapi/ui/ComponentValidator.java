// Stand-in for the host platform's ComponentValidator: checks a component's value when its text changes and keeps the result.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import java.util.function.Supplier;

public class ComponentValidator {
  private final Disposable myParent;
  private Supplier<? extends ValidationInfo> myValidator;
  private ValidationInfo myValidationInfo;

  public ComponentValidator(@NotNull Disposable parentDisposable) {
    myParent = parentDisposable;
  }

  public @NotNull ComponentValidator withValidator(@NotNull Supplier<? extends ValidationInfo> validator) {
    myValidator = validator;
    return this;
  }

  public @NotNull ComponentValidator andRegisterOnDocumentListener(@NotNull JTextComponent textComponent) {
    textComponent.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        revalidate();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        revalidate();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        revalidate();
      }
    });
    return this;
  }

  /** The validator installed on the component, if any. */
  public static @NotNull java.util.Optional<ComponentValidator> getInstance(@NotNull JComponent component) {
    return java.util.Optional.ofNullable((ComponentValidator)component.getClientProperty(ComponentValidator.class));
  }

  public @NotNull ComponentValidator installOn(@NotNull JComponent component) {
    component.putClientProperty(ComponentValidator.class, this);
    return this;
  }

  public void revalidate() {
    // The result is only kept here, while the host also shows its message in a popup beside the
    // component.
    if (myValidator != null) myValidationInfo = myValidator.get();
  }

  public @Nullable ValidationInfo getValidationInfo() {
    return myValidationInfo;
  }

  public @NotNull Disposable getParentDisposable() {
    return myParent;
  }
}
