// Stand-in for the host platform's RML data-flow engine: its analysis sessions, their options and results.
package com.intellij.rml.dfa

import com.intellij.openapi.project.Project
import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.attributes.DfaTuple
import com.intellij.rml.dfa.ir.IrLocation
import com.intellij.rml.dfa.ir.ast.IrFunctionID
import com.intellij.rml.dfa.utils.RMLOptions
import com.intellij.rml.dfa.utils.graph.Graph
import com.intellij.rml.dfa.utils.measurements.DfaMeasurementRunner

/** Whether a function's tuples are analysed along each path or merged. */
enum class PathSensitiveMode { PathSensitive, PathInsensitive }

/** The options an analysis run takes, with their defaults. */
object AnalysisOptions {
  val analysisTimeLimitMs = RMLOptions.Option("analysisTimeLimitMs", 0L)
  val functionEvaluationTimeLimitMs = RMLOptions.Option("functionEvaluationTimeLimitMs", 0L)
  val maxTasksPerTime = RMLOptions.Option("maxTasksPerTime", 1)
}

/** What a run found: the tuples of each output relation, by relation name. */
class DfaAnalysisRmlResult(val relations: Map<String, List<DfaTuple>>)

/** One analysis run over the functions of a file; the engine that evaluates the rules is not here, so it finds nothing. */
class DfaSummarySession(val description: RMLAnalysisDescription, val options: RMLOptions) {
  val measurements = mutableListOf<DfaMeasurementRunner>()

  fun registerMeasurement(measurement: DfaMeasurementRunner) {
    measurements.add(measurement)
  }

  fun runDfaForFile(functions: Map<IrFunctionID, Map<PathSensitiveMode, List<DfaTuple>>>,
                    globalTuples: List<DfaTuple>,
                    predefinedTuples: List<DfaTuple>,
                    callGraph: Graph<Attribute>,
                    locations: Map<Attribute, IrLocation>): DfaAnalysisRmlResult =
    DfaAnalysisRmlResult(description.outputRelations.associate { it.name to emptyList() })
}

/** Makes analysis sessions. */
class DfaSessionProvider {
  fun createSummarySession(description: RMLAnalysisDescription, options: RMLOptions): DfaSummarySession =
    DfaSummarySession(description, options)

  companion object {
    private val instance = DfaSessionProvider()

    fun getInstance(): DfaSessionProvider = instance
  }
}
