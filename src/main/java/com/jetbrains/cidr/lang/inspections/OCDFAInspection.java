package com.jetbrains.cidr.lang.inspections;

import com.jetbrains.cidr.lang.OCInspectionsBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * The data flow analysis inspection itself; the other data flow inspections report their problems
 * under its tool id.
 */
public class OCDFAInspection extends OCInspections.DataFlowAnalysis {
  @Override
  @Nls
  @NotNull
  public String getDisplayName() {
    return OCInspectionsBundle.message("inspection.dfa.display.name");
  }
}
