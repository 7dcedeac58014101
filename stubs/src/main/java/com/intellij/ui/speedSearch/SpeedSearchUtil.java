// Stand-in for the host platform's SpeedSearchUtil: shows a cell's text with the part a speed search matched; no speed search runs here, so the text is shown plainly.
package com.intellij.ui.speedSearch;

import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;

public final class SpeedSearchUtil {
  private SpeedSearchUtil() {
  }

  public static void appendFragmentsForSpeedSearch(@NotNull JComponent speedSearchEnabledComponent, @NotNull String text,
                                                   @NotNull SimpleTextAttributes attributes, boolean selected,
                                                   @NotNull SimpleColoredComponent simpleColoredComponent) {
    simpleColoredComponent.append(text, attributes);
  }
}
