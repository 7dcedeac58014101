// Stand-in for the host platform's ProblemDescriptionsProcessor: receives a batch inspection's problems per reference-graph node.
package com.intellij.codeInspection;

import com.intellij.codeInspection.reference.RefEntity;
import org.jetbrains.annotations.Nullable;

public interface ProblemDescriptionsProcessor {
  void addProblemElement(@Nullable RefEntity refEntity, CommonProblemDescriptor... commonProblemDescriptors);
}
