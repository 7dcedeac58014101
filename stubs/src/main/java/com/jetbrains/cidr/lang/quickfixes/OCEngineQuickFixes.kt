// Stand-ins for the C/C++ language engine's quick fixes that clangd's fixits turn into (change type, create definition,
// import symbol, ...): they edit the engine's syntax trees and symbols, which are not here, so they keep what they are
// given and are never available; the one that only replaces text does that.
package com.jetbrains.cidr.lang.quickfixes

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType
import com.jetbrains.cidr.lang.psi.OCAssignmentExpression
import com.jetbrains.cidr.lang.psi.OCDeclarator
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition
import com.jetbrains.cidr.lang.psi.OCReferenceElement
import com.jetbrains.cidr.lang.psi.OCSwitchStatement
import com.jetbrains.cidr.lang.symbols.OCCompilationContext
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import com.jetbrains.cidr.lang.symbols.OCVisibility
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol
import com.jetbrains.cidr.lang.types.OCFunctionType
import com.jetbrains.cidr.lang.types.OCType
import com.intellij.codeInsight.intention.IntentionAction

/** A fix that needs the engine: named, never available, does nothing. */
abstract class OCEngineQuickFix(private val text: String) : OCQuickFix() {
  override fun getTextInternal(): String = text
  override fun getFamilyName(): String = text
  override fun isAvailable(): Boolean = false
  override fun invoke(file: PsiFile?, project: Project) {}
}

open class OCChangeTypeIntentionAction(val symbol: OCSymbol, val type: OCType?, val isReturnType: Boolean, val subject: String?,
                                       context: OCCompilationContext) : OCEngineQuickFix("Change type") {
  @JvmField protected val myProject: Project = context.project

  constructor(symbol: OCSymbol, type: OCType?, context: OCCompilationContext) : this(symbol, type, false, null, context)
  constructor(symbol: OCSymbol, type: OCType?, isReturnType: Boolean, context: OCCompilationContext) : this(symbol, type, isReturnType, null, context)
}

open class OCCreateNewDefinitionIntentionAction(val kind: OCSymbolKind, val context: PsiElement, val origin: Any?, val parent: OCSymbol?,
                                                val name: String?, val type: OCType?, val isStatic: Boolean) : OCEngineQuickFix("Create new definition") {
  var isSilentMode = false
    private set

  constructor(kind: OCSymbolKind, context: PsiElement, parent: OCSymbol?, name: String?, type: OCType?) : this(kind, context, null, parent, name, type, false)

  fun setSilentMode(silent: Boolean) {
    isSilentMode = silent
  }

  companion object {
    /** A fix creating the name in the given context; the engine decides where it may go, so none here. */
    @JvmStatic
    fun getCreateNewDefinitionFix(context: OCSymbol, reference: PsiElement?, name: String?): IntentionAction? = null
  }
}

open class OCCreateDefaultConstructorFix(val struct: OCStructSymbol, val addParametersForBaseClasses: Boolean, val project: Project) : OCEngineQuickFix("Create default constructor")
open class OCAddSuperConstructorCallsFix(val constructor: OCFunctionSymbol, val superClass: OCStructSymbol, val project: Project) : OCEngineQuickFix("Add base class constructor call")
open class OCAddParametersToConstructorAction(val field: OCSymbol, val parent: OCStructSymbol, val constructor: OCFunctionDefinition, val constructorSymbol: OCFunctionSymbol) : OCEngineQuickFix("Add constructor parameter")
open class OCAddFieldInitializerFix(val constructor: OCFunctionDefinition, val field: OCSymbol) : OCEngineQuickFix("Add field initializer")
open class OCAddInitializerIntentionAction(val declarator: OCDeclarator, val symbol: OCSymbol) : OCEngineQuickFix("Add initializer")

open class OCRemoveTypeModifierIntentionAction(val symbol: OCSymbol, val modifier: IElementType?, val nameWithParent: String?, val project: Project) : OCEngineQuickFix("Remove type modifier") {
  constructor(symbol: OCSymbol, modifier: IElementType?, project: Project) : this(symbol, modifier, null, project)
}

open class OCAddTypeModifierIntentionAction @JvmOverloads constructor(val symbol: OCSymbol, val modifier: IElementType?, val project: Project,
                                                                      val processSameSymbols: Boolean = false) : OCEngineQuickFix("Add type modifier")

open class OCSetSuperclassIntentionAction(val symbol: OCSymbol, val superClass: OCSymbol, val visibility: OCVisibility, val context: OCCompilationContext) : OCEngineQuickFix("Set base class")
open class OCChangeFunctionSignatureIntentionAction(val function: OCFunctionSymbol, val type: OCFunctionType, val arguments: List<OCExpression?>,
                                                    val context: OCResolveContext, val psiContext: PsiElement) : OCEngineQuickFix("Change signature")

open class OCRemoveDeclarationIntentionAction(val subject: String?, val symbol: OCSymbol, val project: Project) : OCEngineQuickFix("Remove declaration") {
  constructor(symbol: OCSymbol, project: Project) : this(null, symbol, project)
}

open class OCRemoveDeclarationButInitializerIntentionAction(val subject: String?, val symbol: OCSymbol, val project: Project) : OCEngineQuickFix("Remove declaration, keep initializer")
open class OCRemoveElementsIntentionAction(val element: PsiElement?, val name: String?) : OCEngineQuickFix(name ?: "Remove")
open class OCSafeDeleteIntentionAction(val element: PsiElement, val name: String) : OCEngineQuickFix("Safe delete $name")
open class OCReuseDeclarationIntentionAction(val symbol: OCSymbol, val name: String, val project: Project) : OCEngineQuickFix(name)
open class OCRenameSymbolIntentionAction(val symbol: OCSymbol, val context: OCCompilationContext) : OCEngineQuickFix("Rename")
open class OCRenameReferenceIntentionAction(val reference: PsiElement) : OCEngineQuickFix("Rename reference")

open class OCImportSymbolFix(val element: PsiElement?, val symbol: OCSymbol?, val b1: Boolean, val b2: Boolean) : OCEngineQuickFix("Import symbol") {
  constructor(reference: OCReferenceElement) : this(reference, null, false, false)
  constructor(element: PsiElement, symbol: OCSymbol) : this(element, symbol, false, false)
}

open class OCPredeclareSymbolIntentionAction(val reference: OCReferenceElement) : OCEngineQuickFix("Add forward declaration")
open class OCChangeVisibilityIntentionAction(val symbol: OCSymbol, val visibility: OCVisibility, val context: OCCompilationContext) : OCEngineQuickFix("Make ${visibility.name.lowercase()}")
open class OCChangeFunctionVolatileAction(val function: OCFunctionSymbol, val isVolatile: Boolean, val context: OCCompilationContext) : OCEngineQuickFix(if (isVolatile) "Make volatile" else "Make non-volatile")
open class OCInsertCastIntentionAction(val expression: OCExpression, val type: OCType, val b: Boolean) : OCEngineQuickFix("Insert cast")
open class OCMakeFunctionVirtualFix(val function: OCFunctionSymbol, val isPure: Boolean, val project: Project) : OCEngineQuickFix(if (isPure) "Make pure virtual" else "Make virtual")
open class OCExtractAssignmentIntentionAction(val assignment: OCAssignmentExpression, val receiver: OCExpression?) : OCEngineQuickFix("Extract assignment")
open class OCCreateMissingSwitchCasesFix(val switch: OCSwitchStatement) : OCEngineQuickFix("Create missing switch cases")
open class OCAddElementIntentionAction(val name: String, val parent: PsiElement, val element: PsiElement?) : OCEngineQuickFix(name)

/** Replaces the text at the range of the file with the replacement. */
open class OCChangeTextIntentionAction(val file: PsiFile?, val offset: Int, val length: Int, val replacement: String?, val name: String?) : OCQuickFix() {
  override fun getTextInternal(): String = name ?: "Change text"
  override fun getFamilyName(): String = "Change text"
  override fun isAvailable(): Boolean = file != null && replacement != null
  override fun invoke(file: PsiFile?, project: Project) {
    val target = this.file ?: return
    val document = PsiDocumentManager.getInstance(project).getDocument(target) ?: return
    document.replaceString(offset, offset + length, replacement ?: return)
    PsiDocumentManager.getInstance(project).commitDocument(document)
  }
}
