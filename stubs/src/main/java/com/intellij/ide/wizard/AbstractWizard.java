// Stand-in for the host platform's AbstractWizard: a dialog that walks through its steps in order.
package com.intellij.ide.wizard;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWizard<T extends Step> extends DialogWrapper {
  protected final List<T> mySteps = new ArrayList<>();
  protected int myCurrentStep;
  /** The panel the current step's component is shown in. */
  protected final javax.swing.JPanel myContentPanel = new javax.swing.JPanel(new java.awt.CardLayout());

  public AbstractWizard(String title, @Nullable Project project) {
    super(project, true);
    setTitle(title);
  }

  public void addStep(T step) {
    mySteps.add(step);
  }

  @Override
  protected void init() {
    super.init();
    updateStep();
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    return new JPanel();
  }

  public int getCurrentStep() {
    return myCurrentStep;
  }

  public T getCurrentStepObject() {
    return mySteps.get(myCurrentStep);
  }

  public int getStepCount() {
    return mySteps.size();
  }

  protected boolean isLastStep() {
    return myCurrentStep == mySteps.size() - 1;
  }

  protected boolean isFirstStep() {
    return myCurrentStep == 0;
  }

  protected boolean canGoNext() {
    return true;
  }

  protected void doNextAction() {
    if (myCurrentStep < mySteps.size() - 1) {
      myCurrentStep++;
      updateStep();
    }
  }

  protected void doPreviousAction() {
    if (myCurrentStep > 0) {
      myCurrentStep--;
      updateStep();
    }
  }

  /** Goes to the next step, or finishes on the last one. */
  protected void proceedToNextStep() {
    if (isLastStep()) doOKAction();
    else doNextAction();
  }

  protected void updateStep() {
    if (mySteps.isEmpty()) return;
    mySteps.get(myCurrentStep)._init();
    updateButtons(isLastStep(), canGoNext(), isFirstStep());
  }

  /** The Next button (Finish on the last step, pressed as the default button) is enabled when the step allows it. */
  protected void updateButtons(boolean lastStep, boolean canGoNext, boolean firstStep) {
    boolean enabled = lastStep ? canFinish() : canGoNext;
    myNextButton.setEnabled(enabled);
    getOKAction().setEnabled(enabled);
  }

  protected boolean useDialogWrapperSouthPanel() {
    return false;
  }

  protected @Nullable String getHelpID() {
    return null;
  }

  private final javax.swing.JButton myNextButton = new javax.swing.JButton("Next");

  protected void updateButtons() {
    updateButtons(isLastStep(), canGoNext(), isFirstStep());
  }

  protected javax.swing.JButton getNextButton() {
    return myNextButton;
  }

  protected boolean canFinish() {
    return true;
  }
}
