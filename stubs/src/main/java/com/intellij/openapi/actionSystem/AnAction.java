// Stand-in for the host platform's AnAction: something a person can do from a menu or a key.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.function.Supplier;

public abstract class AnAction {
  public static final AnAction[] EMPTY_ARRAY = new AnAction[0];
  private final Presentation templatePresentation = new Presentation();

  public AnAction() {
  }

  public AnAction(@Nullable Icon icon) {
    templatePresentation.setIcon(icon);
  }

  public AnAction(@Nullable String text) {
    templatePresentation.setText(text);
  }

  public AnAction(@NotNull Supplier<String> text) {
    templatePresentation.setText(text);
  }

  public AnAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    templatePresentation.setText(text);
    templatePresentation.setDescription(description);
    templatePresentation.setIcon(icon);
  }

  public AnAction(@NotNull Supplier<String> text, @NotNull Supplier<String> description, @Nullable Icon icon) {
    templatePresentation.setText(text);
    templatePresentation.setDescription(description);
    templatePresentation.setIcon(icon);
  }

  public AnAction(@NotNull Supplier<String> text, @Nullable Icon icon) {
    templatePresentation.setText(text);
    templatePresentation.setIcon(icon);
  }

  public final @NotNull Presentation getTemplatePresentation() {
    return templatePresentation;
  }

  public final @Nullable String getTemplateText() {
    return templatePresentation.getText();
  }

  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  public void update(@NotNull AnActionEvent e) {
  }

  public abstract void actionPerformed(@NotNull AnActionEvent e);

  public boolean isDumbAware() {
    return this instanceof com.intellij.openapi.project.DumbAware;
  }

  @Override
  public String toString() {
    return String.valueOf(templatePresentation.getText());
  }

  public static @Nullable com.intellij.openapi.project.Project getEventProject(@Nullable AnActionEvent e) {
    return e == null ? null : e.getProject();
  }

  private @Nullable ShortcutSet myShortcutSet;

  public final @Nullable ShortcutSet getShortcutSet() {
    return myShortcutSet;
  }

  /**
   * Gives the action the shortcuts and binds them on {@code component}: pressing one while the component (or a
   * child of it) has the focus performs the action; the binding goes away with {@code parentDisposable}.
   */
  public final void registerCustomShortcutSet(@NotNull ShortcutSet shortcutSet, @Nullable javax.swing.JComponent component,
                                              @Nullable com.intellij.openapi.Disposable parentDisposable) {
    myShortcutSet = shortcutSet;
    if (component == null) return;
    String key = "action:" + System.identityHashCode(this);
    javax.swing.InputMap inputMap = component.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    for (javax.swing.KeyStroke keyStroke : shortcutSet.getKeyStrokes()) inputMap.put(keyStroke, key);
    component.getActionMap().put(key, new javax.swing.AbstractAction() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent event) {
        // The shortcut's event has an empty data context in this stub, so getProject and other
        // data give null, unlike the platform, which takes the data of the component in focus.
        AnActionEvent e = AnActionEvent.createFromAnAction(AnAction.this, null, "keyboard shortcut", DataContext.EMPTY_CONTEXT);
        update(e);
        if (e.getPresentation().isEnabled()) AnAction.this.actionPerformed(e);
      }
    });
    if (parentDisposable != null) {
      com.intellij.openapi.util.Disposer.register(parentDisposable, () -> {
        for (javax.swing.KeyStroke keyStroke : shortcutSet.getKeyStrokes()) inputMap.remove(keyStroke);
        component.getActionMap().remove(key);
      });
    }
  }
}
