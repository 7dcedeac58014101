// Stand-in for the host platform's wizard Step.
package com.intellij.ide.wizard;

import javax.swing.JComponent;

public interface Step {
  void _init();

  void _commit(boolean finishChosen) throws CommitStepException;

  JComponent getComponent();

  JComponent getPreferredFocusedComponent();
}
