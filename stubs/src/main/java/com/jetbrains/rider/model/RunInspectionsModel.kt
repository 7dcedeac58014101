// Stand-in for the host's generated inspections model of the backend protocol: severities sent to the backend and its requests about inspections.
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.ide.model.Solution

enum class IssueSeverity {
  DoNotShow, Hint, Suggestion, Warning, Error, Info
}

/** The severity of one inspection, by its short name. */
class SeverityInfo(val shortName: String, val severity: IssueSeverity)

class RunInspectionsModel {
  /** The backend asks to switch an inspection off, by short name. */
  val disableInspection: RdCall<String, Unit> = RdCall()
  /** The backend asks to open an inspection's settings, by short name. */
  val editInspectionSettings: RdCall<String, Unit> = RdCall()
  val changeSeverities: RdCall<List<SeverityInfo>, Unit> = RdCall()
}

val Solution.runInspectionsModel: RunInspectionsModel
  get() = getOrCreateExtension("runInspectionsModel") { RunInspectionsModel() }
