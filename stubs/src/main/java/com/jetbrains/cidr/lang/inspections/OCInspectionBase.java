// Stand-in for the C/C++ language engine's OCInspectionBase: the base of the C-family inspections, with the markers
// that sort them into groups.
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.LocalInspectionTool;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCInspectionBase extends LocalInspectionTool {
  public interface OtherObjCMarker {
  }

  public interface OtherCppMarker {
  }

  public interface DataFlowAnalysisMarker {
  }

  /** The class whose short name the inspection's settings are kept under: its own. */
  public @NotNull Class<? extends OCInspectionBase> getInspectionClass() {
    return getClass();
  }

  /** The tool this inspection's problems are reported under, when not its own. */
  public @Nullable String getMainToolId() {
    return null;
  }

  public boolean worksWithClangd() {
    return false;
  }
}
