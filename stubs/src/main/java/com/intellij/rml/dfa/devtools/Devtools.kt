// Stand-in for the host platform's RML data-flow engine: the dev-tool interfaces a language plugs summary printing into.
package com.intellij.rml.dfa.devtools

import com.intellij.rml.dfa.attributes.Attribute
import com.intellij.rml.dfa.summaries.SummaryAttributes
import com.intellij.rml.dfa.utils.MetaInfo

/** A printed summary: its code and the tables shown beside it. */
interface SummaryInfo {
  val code: String
  fun getFunctionInfo(): List<MetaInfo>
}

/** Prints function summaries in the syntax of the analysed language. */
interface SummaryPrinter {
  fun printGlobals(globalAttributes: SummaryAttributes): SummaryInfo
  fun printSummary(function: Attribute, globalAttributes: SummaryAttributes, summaryAttributes: SummaryAttributes): SummaryInfo
}
