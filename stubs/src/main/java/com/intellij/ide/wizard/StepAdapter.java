// Stand-in for the host platform's StepAdapter: a wizard step with nothing to do on entry or exit.
package com.intellij.ide.wizard;

import javax.swing.JComponent;

public class StepAdapter implements Step {
  @Override
  public void _init() {
  }

  @Override
  public void _commit(boolean finishChosen) throws CommitStepException {
  }

  @Override
  public JComponent getComponent() {
    return null;
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return null;
  }

  /** The help topic of the step; none by default. */
  public String getHelpId() {
    return null;
  }
}
