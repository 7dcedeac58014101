package com.jetbrains.cidr.lang.inspections;

/**
 * Marks a holder of inspections whose problems the annotator reports, so the inspection tools
 * inside it are known by their ids without running as separate passes.
 */
public interface AnnotatorBasedInspectionToolIdMarker {
}
