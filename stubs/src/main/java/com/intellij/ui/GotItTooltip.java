// Stand-in for the host platform's GotItTooltip: a tooltip introducing a feature, shown until it is acknowledged
// (remembered under its id); no tooltip is drawn here.
package com.intellij.ui;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public class GotItTooltip {
  /** Where the tooltip points at its component. */
  public enum Position { BOTTOM_MIDDLE, TOP_MIDDLE, LEFT_MIDDLE, RIGHT_MIDDLE }

  public static final Position BOTTOM_MIDDLE = Position.BOTTOM_MIDDLE;

  private final String myId;
  private final GotItComponentBuilder myBuilder;

  public GotItTooltip(@NotNull String id, @NotNull GotItComponentBuilder builder, @NotNull Disposable parentDisposable) {
    myId = id;
    myBuilder = builder;
  }

  private String key() {
    return "got.it.tooltip." + myId;
  }

  /** Whether the tooltip was not acknowledged yet. */
  public boolean canShow() {
    return !PropertiesComponent.getInstance().getBoolean(key(), false);
  }

  public void show(@NotNull JComponent component, @NotNull Position position) {
  }
}
