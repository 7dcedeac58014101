// Stand-in for the host platform's AnActionButtonRunnable: what a toolbar decorator button does.
package com.intellij.ui;

@FunctionalInterface
public interface AnActionButtonRunnable extends java.util.function.Consumer<AnActionButton> {
  void run(AnActionButton button);

  @Override
  default void accept(AnActionButton button) {
    run(button);
  }
}
