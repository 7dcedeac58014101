// Stand-in for the host platform's ListPopup: a popup listing actions or values.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TestInputDialog;
import com.intellij.ui.awt.RelativePoint;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface ListPopup extends JBPopup {
  /** The step whose values the popup lists; none for a popup of actions. */
  default @org.jetbrains.annotations.Nullable ListPopupStep<?> getListStep() {
    return null;
  }

  /**
   * Shows the step's values: prints the title and each value's text, and takes the user's choice, the next test input: the value
   * of that text is chosen (the step's onChosen); another text, or none, chooses nothing.
   */
  @Override
  default void show(@NotNull RelativePoint point) {
    @SuppressWarnings("unchecked") ListPopupStep<Object> step = (ListPopupStep<Object>)getListStep();
    if (step == null) return;
    List<String> texts = step.getValues().stream().map(step::getTextFor).toList();
    System.out.println("Popup" + (step.getTitle() == null ? "" : " '" + step.getTitle() + "'") + ": " + String.join(", ", texts));
    TestInputDialog input = Messages.getTestInputDialog();
    int chosen = input == null ? -1 : texts.indexOf(input.show(step.getTitle()));
    System.out.println(chosen < 0 ? "Chose nothing" : "Chose '" + texts.get(chosen) + "'");
    if (chosen >= 0) step.onChosen(step.getValues().get(chosen), true);
  }
}
