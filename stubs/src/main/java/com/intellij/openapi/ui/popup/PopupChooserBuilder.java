// Stand-in for the host platform's PopupChooserBuilder: builds a popup choosing one of a list's items.
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.intellij.openapi.ui.popup.util.BaseListPopupStep;

import javax.swing.JLabel;
import javax.swing.JList;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class PopupChooserBuilder<T> {
  private final JList<T> myList;
  private String myTitle;
  private Runnable myItemChosenCallback;

  public PopupChooserBuilder(@NotNull JList<T> list) {
    myList = list;
  }

  public @NotNull PopupChooserBuilder<T> setTitle(@Nullable String title) {
    myTitle = title;
    return this;
  }

  public @NotNull PopupChooserBuilder<T> setItemChoosenCallback(@NotNull Runnable runnable) {
    myItemChosenCallback = runnable;
    return this;
  }

  /** A popup listing the list's items as its renderer shows them; the chosen one is selected in the list and the callback runs. */
  public @NotNull ListPopup createPopup() {
    List<T> items = new ArrayList<>();
    for (int i = 0; i < myList.getModel().getSize(); i++) items.add(myList.getModel().getElementAt(i));
    return JBPopupFactory.getInstance().createListPopup(new BaseListPopupStep<T>(myTitle, items) {
      @Override
      public @NotNull String getTextFor(T item) {
        Component shown = myList.getCellRenderer().getListCellRendererComponent(myList, item, items.indexOf(item), false, false);
        return shown instanceof JLabel label ? label.getText() : String.valueOf(item);
      }

      @Override
      public @Nullable PopupStep<?> onChosen(T item, boolean finalChoice) {
        myList.setSelectedValue(item, false);
        if (myItemChosenCallback != null) myItemChosenCallback.run();
        return FINAL_CHOICE;
      }
    });
  }
}
