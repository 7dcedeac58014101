package com.jetbrains.cidr.radler.inspections

import com.jetbrains.cidr.lang.inspections.OCInspections

/**
 * The group of the engine's data flow inspections: RadDFAInspectionConfig asks whether any
 * inspection of this group is enabled for a file.
 */
abstract class RadDFAInspection : OCInspections.DataFlowAnalysis()
