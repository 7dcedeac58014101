package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.CommonProblemDescriptor;
import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.ProblemDescriptionsProcessor;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ex.GlobalInspectionContextUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where inspections that find their problems for many files at once (such as the data-flow
 * analysis) register them.
 */
public final class OCProblemRegister {
  private OCProblemRegister() {
  }

  /**
   * Takes the problems of one run: into the holder of an on-the-fly check, or, in a batch run, to
   * the processor at the reference-graph node of the problem's element. A problem of an inspection
   * that the run's profile has switched off is dropped; without a profile every problem is taken.
   */
  public static final class ProblemConsumer {
    private final @Nullable ProblemsHolder myHolder;
    private final @Nullable ProblemDescriptionsProcessor myProcessor;
    private final @Nullable GlobalInspectionContext myGlobalContext;
    private final boolean myOnTheFly;
    private @Nullable InspectionProfile myInspectionProfile;

    public ProblemConsumer(@Nullable ProblemsHolder holder,
                           @Nullable ProblemDescriptionsProcessor processor,
                           @Nullable GlobalInspectionContext globalContext,
                           boolean onTheFly) {
      myHolder = holder;
      myProcessor = processor;
      myGlobalContext = globalContext;
      myOnTheFly = onTheFly;
      myInspectionProfile = globalContext != null ? globalContext.getCurrentProfile() : null;
    }

    public InspectionProfile getInspectionProfile() {
      return myInspectionProfile;
    }

    /**
     * Takes every problem from now on, whichever inspections the profile has on.
     */
    public void clearInspectionProfile() {
      myInspectionProfile = null;
    }

    public boolean isOnTheFly() {
      return myOnTheFly;
    }

    /**
     * Registers the problem of the inspection with the short name, unless the profile has it off.
     */
    public void registerProblem(@NotNull String inspectionShortName, @NotNull ProblemDescriptor problem) {
      InspectionProfile profile = myInspectionProfile;
      if (profile != null && !profile.isToolEnabled(HighlightDisplayKey.find(inspectionShortName), problem.getPsiElement())) return;
      if (myHolder != null) {
        myHolder.registerProblem(problem);
      }
      if (myProcessor != null && myGlobalContext != null) {
        myProcessor.addProblemElement(GlobalInspectionContextUtil.retrieveRefElement(problem.getStartElement(), myGlobalContext),
                                      new CommonProblemDescriptor[]{problem});
      }
    }
  }
}
