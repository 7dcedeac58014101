// Stand-in for the host platform's JBPopupFactory: creates popups; a list popup shown takes the user's choice from the test input.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.actionSystem.DataContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JBPopupFactory {
  private static final JBPopupFactory INSTANCE = new JBPopupFactory();

  public enum ActionSelectionAid {NUMBERING, ALPHA_NUMBERING, MNEMONICS, SPEEDSEARCH}

  public static @NotNull JBPopupFactory getInstance() {
    return INSTANCE;
  }

  /** A popup listing the group's actions as its menu shows them (a disabled one when asked to); the chosen one is performed in the context. */
  public @NotNull ListPopup createActionGroupPopup(@Nullable String title,
                                                  @NotNull ActionGroup actionGroup,
                                                  @NotNull DataContext dataContext,
                                                  @Nullable ActionSelectionAid aid,
                                                  boolean showDisabledActions) {
    java.util.List<AnAction> actions = java.util.Arrays.stream(actionGroup.getChildren(null)).filter(action -> !(action instanceof Separator)).filter(action -> {
      Presentation presentation = updated(action, dataContext).getPresentation();
      return presentation.isVisible() && (showDisabledActions || presentation.isEnabled());
    }).toList();
    return createListPopup(new BaseListPopupStep<AnAction>(title, actions) {
      @Override
      public @NotNull String getTextFor(AnAction action) {
        return String.valueOf(updated(action, dataContext).getPresentation().getText());
      }

      @Override
      public @Nullable PopupStep<?> onChosen(AnAction action, boolean finalChoice) {
        AnActionEvent event = updated(action, dataContext);
        if (event.getPresentation().isEnabled()) action.actionPerformed(event);
        return FINAL_CHOICE;
      }
    });
  }

  private static AnActionEvent updated(AnAction action, DataContext dataContext) {
    AnActionEvent event = AnActionEvent.createFromAnAction(action, null, ActionPlaces.POPUP, dataContext);
    action.update(event);
    return event;
  }

  public @NotNull ListPopup createActionGroupPopup(@Nullable String title,
                                                  @NotNull ActionGroup actionGroup,
                                                  @NotNull DataContext dataContext,
                                                  @Nullable ActionSelectionAid aid,
                                                  boolean showDisabledActions,
                                                  @Nullable Runnable disposeCallback,
                                                  int maxRowCount) {
    return createActionGroupPopup(title, actionGroup, dataContext, aid, showDisabledActions);
  }

  public @NotNull <T> PopupChooserBuilder<T> createListPopupBuilder(@NotNull javax.swing.JList<T> list) {
    return new PopupChooserBuilder<>(list);
  }

  public @NotNull BalloonBuilder createHtmlTextBalloonBuilder(@NotNull String htmlContent, @Nullable com.intellij.openapi.ui.MessageType messageType,
                                                             @Nullable javax.swing.event.HyperlinkListener listener) {
    return new BalloonBuilder(htmlContent);
  }

  /** Where a popup for the context would show; with no focused component here, the origin of no component. */
  public @NotNull com.intellij.ui.awt.RelativePoint guessBestPopupLocation(@NotNull DataContext dataContext) {
    return new com.intellij.ui.awt.RelativePoint(null, new java.awt.Point(0, 0));
  }

  /** A builder of a balloon showing the component; a label's text is what it shows. */
  public @NotNull BalloonBuilder createBalloonBuilder(@NotNull javax.swing.JComponent content) {
    return new BalloonBuilder(content instanceof javax.swing.JLabel label && label.getText() != null ? label.getText() : "");
  }
  public @NotNull ComponentPopupBuilder createComponentPopupBuilder(@NotNull javax.swing.JComponent content, @Nullable javax.swing.JComponent preferableFocusComponent) {
    return new ComponentPopupBuilder(content);
  }

  public @NotNull <T> IPopupChooserBuilder<T> createPopupChooserBuilder(@NotNull java.util.List<? extends T> list) {
    return new IPopupChooserBuilder<>(list);
  }

  /** Where a popup for the component would show: its top-left corner. */
  public @NotNull com.intellij.ui.awt.RelativePoint guessBestPopupLocation(@NotNull javax.swing.JComponent component) {
    return new com.intellij.ui.awt.RelativePoint(component, new java.awt.Point(0, 0));
  }

  /** A popup listing the step's values; the popup keeps the step. */
  public @NotNull ListPopup createListPopup(@NotNull ListPopupStep<?> step) {
    return new ListPopup() {
      @Override
      public @NotNull ListPopupStep<?> getListStep() {
        return step;
      }
    };
  }
}
