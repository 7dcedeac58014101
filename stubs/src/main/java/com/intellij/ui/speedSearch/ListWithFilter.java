// Stand-in for the host platform's ListWithFilter: a panel around a list's scroll pane; the speed-search filtering by typed text is the host's and is not done here.
package com.intellij.ui.speedSearch;

import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import java.awt.BorderLayout;

public class ListWithFilter<T> extends JPanel {
  private ListWithFilter(@NotNull JList<T> list, @NotNull JScrollPane scrollPane, @NotNull Function<? super T, String> namer) {
    super(new BorderLayout());
    add(scrollPane, BorderLayout.CENTER);
  }

  public static @NotNull <T> JComponent wrap(@NotNull JList<T> list, @NotNull JScrollPane scrollPane, @NotNull Function<? super T, String> namer) {
    return new ListWithFilter<>(list, scrollPane, namer);
  }
}
