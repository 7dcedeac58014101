// Stand-in for the C/C++ language engine's OCInspection: the base of the C-family inspections, reported through the
// annotator; Cpp and ObjC sort them by language.
package com.jetbrains.cidr.lang.inspections;

public abstract class OCInspection extends OCInspectionBase {
  public abstract static class Cpp extends OCInspection implements OCInspectionBase.OtherCppMarker {
  }

  public abstract static class ObjC extends OCInspection implements OCInspectionBase.OtherObjCMarker {
  }
}
