// Stand-in for the host platform's TimerUtil: Swing timers with a name.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.Timer;
import java.awt.event.ActionListener;

public final class TimerUtil {
  private TimerUtil() {
  }

  public static @NotNull Timer createNamedTimer(@NotNull String name, int delay, @NotNull ActionListener listener) {
    Timer timer = new Timer(delay, listener);
    timer.setActionCommand(name);
    return timer;
  }
}
