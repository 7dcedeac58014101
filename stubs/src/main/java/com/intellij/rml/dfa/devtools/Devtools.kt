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

/** What the engine's dev tools need from a language: its summaries, functions and statement ranges. */
interface DfaDebugProvider {
  fun getLanguage(): com.intellij.lang.Language
  fun getFileExtension(): String
  fun getSummaryPrinter(): SummaryPrinter
  fun getIrFunctionDecl(file: com.intellij.psi.PsiFile, offset: Int): com.intellij.rml.dfa.ir.ast.IrFunctionDecl?
  fun isFunction(file: com.intellij.psi.PsiFile, offset: Int): Boolean
  fun isContainingFunction(function: Attribute, file: com.intellij.psi.PsiFile, offset: Int): Boolean
  fun computeStatementRange(relations: Map<String, List<com.intellij.rml.dfa.attributes.DfaTuple>>,
                            project: com.intellij.openapi.project.Project): Map<Int, List<String>>?

  /** Whether the engine's developer tools are on; off unless a provider says so. */
  val devMode: Boolean get() = false

  /** Whether the engine logs its runs; off unless a provider says so. */
  val logEnabled: Boolean get() = false

  companion object {
    /** The registered provider. */
    fun getInstance(): DfaDebugProvider = EP_NAME.extensionList.first()

    @JvmField
    val EP_NAME: com.intellij.openapi.extensions.ExtensionPointName<DfaDebugProvider> =
      com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.rml.dfa.debugProvider")
  }
}

/** The source locations of a project's analysed functions, as the front end reported them. */
@com.intellij.openapi.components.Service(com.intellij.openapi.components.Service.Level.PROJECT)
class DfaLocationsProvider {
  private val locations = java.util.concurrent.ConcurrentHashMap<Attribute, com.intellij.rml.dfa.ir.IrLocation>()

  fun putLocation(function: Attribute, location: com.intellij.rml.dfa.ir.IrLocation) {
    locations[function] = location
  }

  fun getLocation(function: Attribute): com.intellij.rml.dfa.ir.IrLocation? = locations[function]

  companion object {
    @JvmStatic
    fun getInstance(project: com.intellij.openapi.project.Project): DfaLocationsProvider =
      project.getService(DfaLocationsProvider::class.java)
  }
}

/** Keeps the last analysis session of each project for the developer tools to show. */
class DfaSessionDebugRegistrar {
  private val sessions = java.util.concurrent.ConcurrentHashMap<com.intellij.openapi.project.Project, com.intellij.rml.dfa.DfaSummarySession>()

  fun registerSession(session: com.intellij.rml.dfa.DfaSummarySession, project: com.intellij.openapi.project.Project) {
    sessions[project] = session
  }

  companion object {
    private val instance = DfaSessionDebugRegistrar()

    fun getInstance(): DfaSessionDebugRegistrar = instance
  }
}
