// Stand-in for the host platform's RML data-flow engine: a measurement a session runs beside its analysis.
package com.intellij.rml.dfa.utils.measurements

interface DfaMeasurementRunner
