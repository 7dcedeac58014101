/*
 * Turns code actions reported by clangd into IDE intention actions for the C/C++ editor.
 * getClangQuickFixes picks a branch by the action title, reads the new texts of the action's text
 * edits as positional parameters, and builds quick fixes from them. Parameters that name code
 * positions go through locatePsiElementPair, which parses a clang source location string into a
 * PSI element plus an optional trailing mode word; locateSymbol then lifts that element to the
 * symbol of its enclosing declarator. Parameters that name types go through decodeType. An unknown
 * title throws, while a known title whose elements or symbols cannot be found yields an empty
 * list.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.lang.OCLanguageUtils
import com.jetbrains.cidr.lang.daemon.OCConstantExpressionVisitor
import com.jetbrains.cidr.lang.parser.OCTokenTypes
import com.jetbrains.cidr.lang.psi.OCAssignmentExpression
import com.jetbrains.cidr.lang.psi.OCCallable
import com.jetbrains.cidr.lang.psi.OCCppNamespaceQualifier
import com.jetbrains.cidr.lang.psi.OCDeclaration
import com.jetbrains.cidr.lang.psi.OCDeclarator
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition
import com.jetbrains.cidr.lang.psi.OCMacroCall
import com.jetbrains.cidr.lang.psi.OCQualifiedExpression
import com.jetbrains.cidr.lang.psi.OCReferenceElement
import com.jetbrains.cidr.lang.psi.OCReferenceExpression
import com.jetbrains.cidr.lang.psi.OCSwitchStatement
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator
import com.jetbrains.cidr.lang.psi.impl.OCReferenceElementImpl
import com.jetbrains.cidr.lang.quickfixes.OCAddElementIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCAddFieldInitializerFix
import com.jetbrains.cidr.lang.quickfixes.OCAddInitializerIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCAddParametersToConstructorAction
import com.jetbrains.cidr.lang.quickfixes.OCAddSuperConstructorCallsFix
import com.jetbrains.cidr.lang.quickfixes.OCAddTypeModifierIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCChangeFunctionConstAction
import com.jetbrains.cidr.lang.quickfixes.OCChangeFunctionSignatureIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCChangeFunctionVolatileAction
import com.jetbrains.cidr.lang.quickfixes.OCChangeTextIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCChangeTypeIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCChangeVisibilityIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCCreateDefaultConstructorFix
import com.jetbrains.cidr.lang.quickfixes.OCCreateMissingSwitchCasesFix
import com.jetbrains.cidr.lang.quickfixes.OCCreateNewDefinitionIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCExtractAssignmentIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCImportSymbolFix
import com.jetbrains.cidr.lang.quickfixes.OCInsertCastIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCMakeFunctionVirtualFix
import com.jetbrains.cidr.lang.quickfixes.OCPredeclareSymbolIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCQuickFix
import com.jetbrains.cidr.lang.quickfixes.OCRemoveDeclarationButInitializerIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCRemoveDeclarationIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCRemoveElementsIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCRemoveTypeModifierIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCRenameReferenceIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCRenameSymbolIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCReuseDeclarationIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCSafeDeleteIntentionAction
import com.jetbrains.cidr.lang.quickfixes.OCSetSuperclassIntentionAction
import com.jetbrains.cidr.lang.symbols.OCCompilationContext
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import com.jetbrains.cidr.lang.symbols.OCSymbolReference
import com.jetbrains.cidr.lang.symbols.OCSymbolReferenceResolver
import com.jetbrains.cidr.lang.symbols.OCSymbolWithParent
import com.jetbrains.cidr.lang.symbols.OCVisibility
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbol
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName
import com.jetbrains.cidr.lang.types.OCArrayType
import com.jetbrains.cidr.lang.types.OCCppReferenceType
import com.jetbrains.cidr.lang.types.OCFunctionType
import com.jetbrains.cidr.lang.types.OCStructType
import com.jetbrains.cidr.lang.types.OCType
import com.jetbrains.cidr.lang.types.OCVoidType
import com.jetbrains.cidr.lang.types.visitors.OCArrayToPointerChanger
import com.jetbrains.cidr.lang.types.visitors.OCTypeCloneVisitor
import com.jetbrains.cidr.lang.util.OCCodeInsightUtil
import com.jetbrains.cidr.lang.util.OCElementFactory
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.Position
import java.nio.file.Paths
import java.util.regex.Pattern

fun Position.getOffset(document: Document) = document.getLineStartOffset(line) + character

/**
 * Returns the quick fixes for one clang fixit. Each when-branch needs both a matching title and a
 * minimum parameter count. A title whose count is too small matches no branch and reaches the
 * throwing else branch; for example, "change-type" with a single parameter throws. A branch whose
 * own lookups fail falls through to the empty list at the end. Branches that cast context to
 * OCCompilationContext require the caller to pass that subtype, or a ClassCastException is thrown.
 */
fun getClangQuickFixes(fixit: CodeAction, context: OCResolveContext, psiContext: PsiElement)
  : List<IntentionAction> {
    // parameters of the fixit are passed as the new texts of the text edits
    val params = fixit.edit.changes.entries.first().value

    when {
        "change-type" == fixit.title && params.size >= 2 -> {
            // Parameter 0 is the location of the symbol to retype, parameter 1 is the target type
            // as source text, and the optional parameter 2 is a subject string passed through to
            // the fix.
            val rSymbolStr = params[0].newText
            val toTypeStr = params[1].newText
            val subject = if (params.size >= 3) params[2].newText else null
            if (toTypeStr != null && rSymbolStr != null) {
                // The mode is the ":word" suffix of the location string; "return-type" makes the
                // fix change the function's return type instead of the symbol's own type.
                val (symbol, mode) = locateSymbol(rSymbolStr, context.project)
                var toType = decodeType(toTypeStr, psiContext, context)

                if (symbol != null && toType != null) {
                    // change array to pointer, drop an explicit empty parameter list
                    toType = toType
                        .transformType(OCArrayToPointerChanger.INSTANCE)
                        .accept(object : OCTypeCloneVisitor(false) {
                            // Rebuilds a function type that has parameter types but reports no
                            // parameters so that its type and name lists are empty. Return type,
                            // const/volatile, ref-qualifiers and exception specification are kept,
                            // and every other function type is cloned normally.
                            override fun visitFunctionType(type: OCFunctionType): OCType {
                                if (type.getParameterTypes(true).isNotEmpty() && type.hasNoParameters()) {
                                    return OCFunctionType(
                                        type.returnType,
                                        emptyList(), emptyList(),
                                        type.isConst, type.isVolatile, type.isLValueRef, type.isRValueRef,
                                        type.exceptionSpecification
                                    )
                                }
                                return super.visitFunctionType(type)
                            }
                        })

                    // The symbol's current type supplies the reference-ness and cv-qualifiers that
                    // the new type is adjusted against.
                    val oldType = symbol.getResolvedType(context)
                    // A reference target is reduced to its referenced type when the symbol itself
                    // is not a reference, so the fix never turns a plain variable into a
                    // reference.
                    if (oldType !is OCCppReferenceType && toType is OCCppReferenceType) {
                        toType = toType.refType
                    }
                    // Copies the old type's const/volatile qualifiers onto the new type.
                    val toTypeWithCV = toType?.cloneWithCVQualifiers(oldType.cvQualifiers, context.project)
                    // The qualified copy is used only if it differs from the old type. For
                    // example, with an old type of const int and a target of int, the copy is
                    // const int, which equals the old type, so toType stays int and the fix
                    // removes the const. A null copy is also taken as-is.
                    if (toTypeWithCV == null || !toTypeWithCV.equals(oldType, context)) {
                        toType = toTypeWithCV
                    }
                    return listOf(
                        OCChangeTypeIntentionAction(
                            symbol,
                            toType,
                            "return-type" == mode,
                            subject,
                            context as OCCompilationContext))
                }
            }
        }

        "create-constructor" == fixit.title && params.size >= 1 -> {
            // Parameter 0 locates either the class itself or one of its functions; in the second
            // case the owning class is taken from the function's parent.
            val symbolStr = params[0].newText
            val symbol = locateSymbol(symbolStr, context.project).first
            val classSymbol: OCSymbolWithQualifiedName? = when (symbol) {
                is OCStructSymbol -> symbol
                is OCFunctionSymbol -> symbol.parent
                else -> null
            }

            // The remaining parameters are the constructor's parameter types in order; undecodable
            // ones are kept as null entries rather than skipped.
            val paramTypes = mutableListOf<OCType?>()
            for (i in 1 until params.size) {
                paramTypes.add(decodeType(params[i].newText, psiContext, context))
            }

            // The new constructor is modeled as a function returning void with the decoded
            // parameter types, named after the class.
            if (classSymbol != null) {
                return listOf(OCCreateNewDefinitionIntentionAction(
                    OCSymbolKind.CPP_CONSTRUCTOR_DECLARATION,
                    psiContext,
                    classSymbol,
                    classSymbol.name,
                    OCFunctionType(OCVoidType.instance(), paramTypes))
                )
            }
        }

        "create-default-constructor" == fixit.title && params.size >= 1 -> {
            val classSymbolStr = params[0].newText
            val classSymbol = locateSymbol(classSymbolStr, context.project).first
            // Only the exact text "true" in parameter 1 asks the fix to add parameters for base
            // classes; a missing parameter or any other text means false.
            val addParametersForBaseClasses = (params.size >= 2 && params[1].newText == "true")
            if (classSymbol is OCStructSymbol) {
                return listOf(OCCreateDefaultConstructorFix(classSymbol, addParametersForBaseClasses,
                    context.project))
            }
        }

        "add-super-constructor" == fixit.title && params.size >= 2 -> {
            val ctorSymbolStr = params[0].newText
            val ctorSymbol = locateSymbol(ctorSymbolStr, context.project).first
            val superClassSymbolStr = params[1].newText
            val superClassSymbol = locateSymbol(superClassSymbolStr, context.project).first
            // Both lookups must succeed with the right kinds (a function for the constructor, a
            // struct for the base class), or nothing is offered.
            if (ctorSymbol is OCFunctionSymbol && superClassSymbol is OCStructSymbol) {
                return listOf(OCAddSuperConstructorCallsFix(
                    ctorSymbol,
                    superClassSymbol,
                    context.project))
            }
        }

        "initialize-field" == fixit.title && params.size >= 2 -> {
            val fieldStr = params[0].newText
            val field = locateSymbol(fieldStr, context.project).first
            val ctorSymbolStr = params[1].newText
            val ctorSymbol = locateSymbol(ctorSymbolStr, context.project).first
            // The field must be a declarator symbol and the constructor a function symbol; the
            // constructor must also have a PSI definition and the field a struct parent before any
            // fix is built.
            if (field is OCDeclaratorSymbol && ctorSymbol is OCFunctionSymbol) {
                val parent = field.parent
                val fieldPsi = field.locateDefinition(context.project)
                val ctorPsi = ctorSymbol.locateFunctionDefinition(context.project)
                val fieldType = field.getResolvedType(context)
                if (parent is OCStructSymbol && ctorPsi is OCFunctionDefinition) {

                    // Several alternative fixes are collected here, and the IDE presents them as
                    // separate choices.
                    val fixes = mutableListOf<IntentionAction>()
                    // Adding a constructor parameter that initializes the field is always offered
                    // first in this branch.
                    fixes.add(OCAddParametersToConstructorAction(field, parent, ctorPsi, ctorSymbol))

                    // A reference field gets an offer to drop the reference instead of adding a
                    // constructor initializer.
                    if (fieldType is OCCppReferenceType) {
                        fixes.add(OCChangeTypeIntentionAction(
                            field, fieldType.refType, context as OCCompilationContext))
                    } else {
                        // A struct-typed field gets no constructor initializer fix here; it
                        // receives the default-constructor offer further down instead.
                        if (fieldType !is OCStructType) {
                            fixes.add(OCAddFieldInitializerFix(ctorPsi, field))
                        }

                        // An in-class initializer is offered only when the file's compiler
                        // settings allow in-class initialization and the field's definition is a
                        // plain declarator.
                        if (OCCompilerFeatures.supportsInClassInitialization(psiContext.containingFile)
                            && fieldPsi is OCDeclarator)
                            fixes.add(OCAddInitializerIntentionAction(fieldPsi, field))

                    }

                    // A const field also gets an offer to remove const. The cast assumes the field
                    // symbol has a parent, which follows from parent having been checked as a
                    // struct above.
                    if (field.isConst) {
                        fixes.add(OCRemoveTypeModifierIntentionAction(field as OCSymbolWithParent,
                            OCTokenTypes.CONST_KEYWORD, context.project))
                    }

                    if (fieldType is OCStructType) // offer a default constructor for struct-typed fields
                        fixes.add(OCCreateDefaultConstructorFix(fieldType.symbol, false, context.project))

                    return fixes
                }
            }
        }

        "add-initializer" == fixit.title && params.size >= 1 -> {
            // The declarator symbol and its PSI declarator are both needed, because the fix edits
            // the declarator text.
            val symbol = locateSymbol(params[0].newText, context.project).first
            val declarator = symbol?.locateDefinition(context.project)
            if (symbol is OCDeclaratorSymbol && declarator is OCDeclarator) {
                return listOf(OCAddInitializerIntentionAction(declarator, symbol))
            }
        }

        "set-base-class" == fixit.title && params.size >= 2 -> {
            val classSymbolStr = params[0].newText
            val baseClassSymbolStr = params[1].newText
            val classSymbol = locateSymbol(classSymbolStr, context.project).first
            val baseClassSymbol = locateSymbol(baseClassSymbolStr, context.project).first
            // The new base class is always added with public inheritance.
            if (classSymbol != null && baseClassSymbol != null) {
                return listOf(OCSetSuperclassIntentionAction(classSymbol, baseClassSymbol,
                    OCVisibility.PUBLIC, context as OCCompilationContext))
            }
        }

        "change-function-signature" == fixit.title && params.size >= 1 -> {
            // Parameter 0 locates the function. It is followed by triples of type text, argument
            // start location and argument end location, so the parameter count must be 1 plus a
            // multiple of 3, or indexing past the end throws.
            val symbolStr = params[0].newText
            val paramTypes = mutableListOf<OCType?>()
            val arguments = mutableListOf<OCExpression?>()

            val symbol = locateSymbol(symbolStr, context.project).first
            // each parameter is described by its type and the bounds of the passed argument
            for (i in 1 until params.size step 3) {
                paramTypes.add(decodeType(params[i].newText, psiContext, context))
                val beginArg = locatePsiElement(params[i + 1].newText, context.project)
                val endArg = locatePsiElement(params[i + 2].newText, context.project)

                // The argument is the smallest expression that encloses both location ends. It may
                // be null, and it is still appended so that arguments stays index-aligned with
                // paramTypes.
                val argument = PsiTreeUtil.getNonStrictParentOfType(
                    PsiTreeUtil.findCommonParent(beginArg, endArg), OCExpression::class.java)

                arguments += argument
            }
            // A single undecodable parameter type cancels the whole branch.
            if (symbol is OCFunctionSymbol && !paramTypes.contains(null)) {
                // When the located symbol is a definition, its associated declaration is preferred
                // as the signature to change, falling back to the definition itself.
                val declaration = if (symbol.isDefinition)
                    symbol.getAssociatedSymbol(context.project) ?: symbol
                else symbol
                // The new function type combines the symbol's effective type with the decoded
                // parameter types.
                val newFunctionType = OCFunctionType(symbol.getEffectiveType(context.project), paramTypes)

                // The signature change fix is added only when the chosen declaration is still a
                // function symbol. The create-definition fix is appended after it unconditionally,
                // so this list is never empty.
                val fixes = mutableListOf<IntentionAction>()
                if (declaration is OCFunctionSymbol) {
                    fixes.add(OCChangeFunctionSignatureIntentionAction(declaration,
                        newFunctionType,
                        arguments,
                        context, psiContext))
                }

                // Create definition for functions that was not declared
                val parent = symbol.getResolvedOwner(context)
                // The static or friend status of the new declaration is copied from the existing
                // symbol.
                val isStatic = symbol.resolveIsFriendOrStatic(context)
                val fixLast = OCCreateNewDefinitionIntentionAction(symbol.kind.toDeclarationKind(),
                    psiContext, null, parent, symbol.name,
                    newFunctionType,
                    isStatic)

                fixes.add(fixLast)
                return fixes
            }
        }

        "remove-declaration" == fixit.title && params.size >= 1 -> {
            val symbolStr = params[0].newText
            // An optional second parameter is a subject string handed to the fix unchanged.
            val subject = if (params.size >= 2) params[1].newText else null
            // A null text is treated like an unresolvable location.
            val symbol = if (symbolStr != null) locateSymbol(symbolStr, context.project).first else null
            if (symbol != null) {
                return listOf(OCRemoveDeclarationIntentionAction(subject, symbol, context.project))
            }
        }

        "remove-declaration-but-initializer" == fixit.title && params.size >= 1 -> {
            val symbolStr = params[0].newText
            val subject = if (params.size >= 2) params[1].newText else null
            val symbol = if (symbolStr != null) locateSymbol(symbolStr, context.project).first else null
            if (symbol != null) {
                return listOf(OCRemoveDeclarationButInitializerIntentionAction(
                    subject, symbol, context.project))
            }
        }

        "remove-elements" == fixit.title && params.size >= 3 -> {
            // Parameter 0 is the intention's display name, parameters 1 and 2 bound the code to
            // delete, and an optional parameter 3 of "check-side-effects" adds a side-effect test.
            val intentionName = params[0].newText
            val beginElem = locatePsiElement(params[1].newText, context.project)
            val endElem = locatePsiElement(params[2].newText, context.project)
            val checkSideEffects = params.size >= 4 && params[3].newText == "check-side-effects"

            if (beginElem != null && endElem != null) {
                // The common ancestor of both ends is the candidate for removal.
                var parent = PsiTreeUtil.findCommonParent(beginElem, endElem)

                // take the outermost element with the same boundaries
                while (parent != null && parent.parent.textRange == parent.textRange)
                    parent = parent.parent

                // Without the side-effect flag, the element is passed on even if it is null. With
                // the flag, it must be non-null and free of side effects, or nothing is offered.
                if (!checkSideEffects || parent != null && !OCCodeInsightUtil.hasSideEffects(parent)) {
                    return listOf(OCRemoveElementsIntentionAction(parent, intentionName))
                }
            }
        }

        "safe-delete" == fixit.title && params.size >= 1 -> {
            val symbolStr = params[0].newText
            val symbol = if (symbolStr != null) locateSymbol(symbolStr, context.project).first else null
            // Safe delete works on the PSI definition, so a symbol without a locatable definition
            // gets no fix.
            val element = symbol?.locateDefinition(context.project)
            if (symbol != null && element != null) {
                return listOf(OCSafeDeleteIntentionAction(element,
                    symbol.getNameWithKindLowercase(context as OCCompilationContext)))
            }
        }

        "remove-type-modifier" == fixit.title && params.size >= 2 -> {
            val symbolStr = params[0].newText
            val symbol = if (symbolStr != null) locateSymbol(symbolStr, context.project).first else null
            // The keyword is found by prefixing its name with "OCKeyword:"; for example, "const"
            // looks up "OCKeyword:const". An unknown name throws instead of returning an empty
            // list.
            val modifier = OCTokenTypes.ourAllNameToTokenType["OCKeyword:" + params[1].newText]
                ?: throw IllegalArgumentException("Unknown token " + params[1])
            // With "name-with-parent", the fix is given the symbol's name together with its
            // parent, for display.
            val isNameWithParent = params.size >= 3 && params[2].newText == "name-with-parent"
            if (symbol is OCSymbolWithParent) {
                if (isNameWithParent)
                    return listOf(OCRemoveTypeModifierIntentionAction(symbol, modifier,
                        symbol.getNameWithParent(context),
                        context.project))
                return listOf(OCRemoveTypeModifierIntentionAction(symbol, modifier, context.project))
            }
        }

        "add-type-modifier" == fixit.title && params.size >= 2 -> {
            val symbolStr = params[0].newText
            val symbol = if (symbolStr != null) locateSymbol(symbolStr, context.project).first else null
            val modifier = OCTokenTypes.ourAllNameToTokenType["OCKeyword:" + params[1].newText]
                ?: throw IllegalArgumentException("Unknown token " + params[1])
            // With "with-same-symbols", the fix is asked to process the symbol's other
            // declarations as well.
            val processSameSymbols = params.size >= 3 && params[2].newText == "with-same-symbols"
            if (symbol is OCSymbolWithParent) {
                return listOf(OCAddTypeModifierIntentionAction(symbol, modifier, context.project,
                    processSameSymbols))
            }
        }

        "change-text" == fixit.title && params.size >= 4 -> {
            // Parameter 0 names the intention, parameters 1 and 2 bound the text to replace, and
            // parameter 3 is the replacement text.
            val intentionName = params[0].newText
            val beginElem = locatePsiElement(params[1].newText, context.project)
            val endElem = locatePsiElement(params[2].newText, context.project)
            val replacement = params[3].newText

            if (beginElem != null && endElem != null) {
                // The replaced span runs from the start element's text offset to the end element's
                // end. For example, a begin at 100 and an end element at 110 with length 4 give
                // length 14, covering offsets 100 to 114.
                return listOf(
                    OCChangeTextIntentionAction(beginElem.containingFile, beginElem.textOffset,
                        endElem.textOffset + endElem.textLength - beginElem.textOffset, replacement,
                        intentionName))
            }
        }

        "reuse-declaration" == fixit.title && params.size >= 1 -> {
            val symbolStr = params[0].newText
            val symbol = if (symbolStr != null) locateSymbol(symbolStr, context.project).first else null
            if (symbol != null) {
                // The display text reuses the symbol's name together with its kind in lowercase.
                return listOf(OCReuseDeclarationIntentionAction(symbol, "Reuse previous declaration of ${
                symbol.getNameWithKindLowercase(context as OCCompilationContext)}",
                    context.project))
            }
        }

        "rename-declaration" == fixit.title && params.size >= 1 -> {
            val symbolStr = params[0].newText
            val symbol = if (symbolStr != null) locateSymbol(symbolStr, context.project).first else null
            if (symbol != null) {
                return listOf(OCRenameSymbolIntentionAction(symbol, context as OCCompilationContext))
            }
        }

        "create-new-definition" == fixit.title && params.size >= 1 -> {
            // Parameter 0 is the location of the unresolved use.
            val element = locatePsiElement(params[0].newText, context.project)

            // The nearest enclosing reference, qualified expression or namespace qualifier is the
            // element that failed to resolve.
            val reference = PsiTreeUtil.getParentOfType(
                element, OCReferenceElement::class.java,
                OCQualifiedExpression::class.java, OCCppNamespaceQualifier::class.java)
            // Only reference elements and qualified expressions carry a symbol context and a name;
            // a namespace qualifier leaves both null, so it gets no create-definition fixes.
            val symbolContext = when (reference) {
                is OCReferenceElement -> reference.symbolContext
                is OCQualifiedExpression -> reference.symbolContext
                else -> null
            }
            val name = when (reference) {
                is OCReferenceElement -> reference.name
                is OCQualifiedExpression -> reference.name
                else -> null
            }

            val fixes = mutableListOf<IntentionAction>()
            // One create-definition fix is requested per candidate context, and contexts for which
            // no fix can be built return null and are dropped.
            symbolContext?.symbolContexts?.mapNotNull {
                OCCreateNewDefinitionIntentionAction.getCreateNewDefinitionFix(
                    it, reference, name)
            }?.forEach { fixes.add(it) }

            if (reference != null)
                fixes.add(OCRenameReferenceIntentionAction(reference))

            // Importing is preferred; when no import fix is available for this file, a
            // predeclaration fix takes its place.
            if (reference is OCReferenceElement) {
                fixes.add(OCImportSymbolFix(reference).let {
                    if (it.isAvailable(reference.project, null, reference.containingFile))
                        it else OCPredeclareSymbolIntentionAction(reference)
                })
            } else if (reference is OCCppNamespaceQualifier) {
                // Nested qualifiers such as a::b:: are climbed until the first ancestor that is
                // not a namespace qualifier.
                var ref: PsiElement? = reference
                while (ref is OCCppNamespaceQualifier) ref = ref.parent
                if (ref is OCDeclarator) {
                    val qualifiedName = OCSymbolReferenceResolver.getQualifiedName(ref)
                    val declRef = OCSymbolReference.getLocalReference(qualifiedName, ref)
                    // Resolution here also sees symbols that are not yet imported, which is what
                    // makes an import fix possible.
                    val resolveContext = OCResolveContext.forPsi(ref).apply { setProcessNonImported(true) }
                    val decls = resolveContext.resolveToSymbols(declRef, true, false)
                    // At most one import fix is added: the first resolved symbol whose import is
                    // available ends the loop.
                    for (symbol in decls) {
                        val importDeclarationFix = OCImportSymbolFix(ref, symbol)
                        if (importDeclarationFix.isAvailable(ref.project, null, ref.containingOCFile)) {
                            fixes.add(importDeclarationFix)
                            break
                        }
                    }
                } else if (ref is OCReferenceElement) {
                    fixes.add(OCImportSymbolFix(ref).let {
                        if (it.isAvailable(ref.project, null, reference.containingFile))
                            it else OCPredeclareSymbolIntentionAction(ref)
                    })
                }
            }
            // This branch always returns its list, possibly empty, without falling through.
            return fixes
        }

        "auto-import" == fixit.title && params.size >= 1 -> {
            val element = locatePsiElement(params[0].newText, context.project)
            val decl = PsiTreeUtil.getParentOfType(element, OCDeclarator::class.java)
            // The declarator's type is resolved with the extra flag set to true, which can produce
            // a struct type that plain resolution does not reach from this file.
            val type = decl?.type?.resolve(decl, true)
            if (type is OCStructType) {
                // Only the first struct of the resolved type is considered.
                val struct = type.structs[0]
                val definitionSymbol = struct.getDefinitionSymbol(decl!!.project)
                if (definitionSymbol != null) {
                    // The declarator's parent is assumed to be a declaration, whose type element
                    // becomes the anchor of the import.
                    return listOf(OCImportSymbolFix((decl.parent as OCDeclaration).typeElement,
                        definitionSymbol, false, false))
                }
            }
        }

        "declare-in-parent" == fixit.title && params.size >= 1 -> {
            val element = locatePsiElement(params[0].newText, context.project)

            val declarator = PsiTreeUtil.getParentOfType(element, OCDeclarator::class.java)
            // Only a declarator written with a namespace or class qualifier gets this fix; an
            // unqualified one falls through to the empty list.
            val qualifier = declarator?.namespaceQualifier
            val symbol = declarator?.symbol
            if (qualifier != null) {
                // The qualifier is resolved to the symbol that the new declaration is appended
                // into.
                val qualifierSymbol = OCReferenceElementImpl
                    .getAppropriateToAppendSymbol(qualifier,
                        OCResolveContext.forPsi(qualifier))
                // The declarator's symbol must be an OCSymbolWithQualifiedName; a null or
                // differently typed symbol makes the cast throw.
                val kind = (symbol as OCSymbolWithQualifiedName).getResolvedKind(context)
                // A struct field declared out of class through a qualifier is declared static in
                // the parent.
                val isStatic = kind == OCSymbolKind.STRUCT_FIELD
                val fix = OCCreateNewDefinitionIntentionAction(kind, declarator!!,
                    null, qualifierSymbol, declarator.name, symbol.getResolvedType(context), isStatic)
                    .apply { setSilentMode(true) }
                return listOf(fix)
            }
        }

        "change-visibility" == fixit.title && params.size >= 2 -> {
            val symbolStr = params[0].newText
            // Parameter 0 locates the member whose visibility is wrong, and parameter 1 locates
            // the access that needs it.
            val located = if (symbolStr != null) locateSymbol(symbolStr, context.project).first else null
            val element = locatePsiElement(params[1].newText, context.project)
            if (located is OCSymbolWithParent && element != null) {
                val fixes = mutableListOf<IntentionAction>()

                var symbol: OCSymbolWithParent = located
                if (!symbol.isPredeclaration) { // prefer the predeclaration of the symbol
                    val newSym = symbol.getAssociatedSymbol(context.project)
                    // The switch happens only when the associated symbol is itself a
                    // predeclaration with a parent.
                    if (newSym is OCSymbolWithParent && newSym.isPredeclaration)
                        symbol = newSym
                }

                val parent = element.parent
                // For a member access like obj.member, the qualifier's type is passed so the
                // required visibility can take the accessing type into account.
                val qualifierType = if (parent is OCQualifiedExpression) parent.qualifier.resolvedType else null
                val visibility = OCVisibility.getMinimalVisibilityForSymbolToBeAccessible(
                    symbol, element, qualifierType)

                // Both tests compare enum ordinals, so which of the public and protected offers
                // appear depends on the declaration order of OCVisibility's constants. Either one,
                // both or none may be added.
                if (visibility.ordinal >= OCVisibility.PUBLIC.ordinal)
                    fixes.add(OCChangeVisibilityIntentionAction(symbol,
                        OCVisibility.PUBLIC, context as OCCompilationContext))
                if (visibility.ordinal >= OCVisibility.PROTECTED.ordinal)
                    fixes.add(OCChangeVisibilityIntentionAction(symbol,
                        OCVisibility.PROTECTED, context as OCCompilationContext))
                return fixes
            }
        }

        "make-default" == fixit.title && params.size >= 1 -> {
            val symbolStr = params[0].newText
            val symbol = if (symbolStr != null) locateSymbol(symbolStr, context.project).first else null
            if (symbol is OCFunctionSymbol) {
                val funElement = symbol.locateDefinition(context.project)
                if (funElement is OCDeclarator) {
                    val fixes = mutableListOf<IntentionAction>()
                    // Only the declarator's direct AST children are searched for the delete
                    // keyword.
                    val deleteKeyword = ContainerUtil.find(funElement.node.getChildren(null)) {
                        it.elementType == OCTokenTypes.DELETE_KEYWORD
                    }
                    // When a delete keyword is present, the offer replaces exactly that keyword's
                    // text with "default". Removing the declaration is offered in every case.
                    if (deleteKeyword != null)
                        fixes.add(OCChangeTextIntentionAction(deleteKeyword.psi.containingFile,
                            deleteKeyword.startOffset, deleteKeyword.textLength, "default",
                            "Make ${symbol.getNameWithKindLowercase(context as OCCompilationContext)} default"))
                    fixes.add(OCRemoveDeclarationIntentionAction(symbol, context.project))
                    return fixes
                }
            }
        }

        "change-function-crv" == fixit.title && params.size >= 3 -> {
            val symbolStr = params[0].newText
            val symbol = if (symbolStr != null) locateSymbol(symbolStr, context.project).first else null
            // Parameters 1 and 2 set the desired const and volatile states. An empty text leaves
            // that qualifier alone, "true" asks for it, and any other text asks for its absence.
            val constAttr = params[1].newText
            val volatileAttr = params[2].newText

            if (symbol is OCFunctionSymbol) {
                val fixes = mutableListOf<IntentionAction>()
                if (constAttr.isNotEmpty()) {
                    val isConst = constAttr.equals("true")
                    // A fix is added only when the desired state differs from the current one. For
                    // example, "false" on a const function offers removing const, while "true"
                    // adds nothing.
                    if (isConst != symbol.isConst)
                        fixes.add(OCChangeFunctionConstAction(symbol, isConst,
                            context as OCCompilationContext))
                }
                if (volatileAttr.isNotEmpty()) {
                    val isVolatile = volatileAttr.equals("true")
                    if (isVolatile != symbol.isVolatile)
                        fixes.add(OCChangeFunctionVolatileAction(symbol, isVolatile,
                            context as OCCompilationContext))
                }
                // Both qualifiers may yield fixes, and the list can be empty.
                return fixes
            }
        }

        "insert-cast" == fixit.title && params.size == 3 -> {
            // The branch requires exactly three parameters; a fourth makes the title fall through
            // to the throwing else branch.
            val beginElem = locatePsiElement(params[0].newText, context.project)
            val endElem = locatePsiElement(params[1].newText, context.project)

            // The smallest expression that encloses both ends of the range is the cast candidate.
            var expr = PsiTreeUtil.getNonStrictParentOfType(
                PsiTreeUtil.findCommonParent(beginElem, endElem), OCExpression::class.java)

            val toTypeStr = params[2].newText
            val toType = decodeType(toTypeStr, psiContext, context)
            // The enclosing assignment, if any, is looked up before the climb so that the receiver
            // can be excluded below.
            val assignment = PsiTreeUtil.getParentOfType(expr, OCAssignmentExpression::class.java)

            // climb through parent expressions covering the same text range
            while (expr != null && expr.parent is OCExpression && expr.parent.textRange == expr.textRange)
                expr = expr.parent as OCExpression

            if (assignment != null && expr != null &&
                PsiTreeUtil.isAncestor(assignment.receiverExpression, expr, false)) {
                // no cast is offered inside the receiver of an assignment
            } else if (beginElem == null || expr == null ||
                expr.textOffset != beginElem.textOffset || toType == null ||
                toType is OCArrayType) {
                // no cast is offered for arrays or misplaced expressions
            } else if (toType.checkCompatible(expr.resolvedType, expr,
                    psiContext, context).canBeCasted(toType, expr.resolvedType, context)) {
                return listOf(OCInsertCastIntentionAction(expr, toType, false))
            }
        }

        "make-function-virtual" == fixit.title && params.size >= 2 -> {
            val symbolStr = params[0].newText
            val symbol = if (symbolStr != null) locateSymbol(symbolStr, context.project).first else null
            // Only the exact text "true" makes the function pure virtual.
            val isPure = params[1].newText == "true"
            if (symbol is OCFunctionSymbol) {
                return listOf(OCMakeFunctionVirtualFix(symbol, isPure, context.project))
            }
        }

        "extract-assignment" == fixit.title && params.size >= 2 -> {
            val beginElem = locatePsiElement(params[0].newText, context.project)
            val endElem = locatePsiElement(params[1].newText, context.project)

            // The assignment that encloses both ends of the range is the one to pull out into its
            // own statement.
            val expr = PsiTreeUtil.getNonStrictParentOfType(
                PsiTreeUtil.findCommonParent(beginElem, endElem), OCAssignmentExpression::class.java)
            val assignment = PsiTreeUtil.getParentOfType(expr,
                OCAssignmentExpression::class.java, false)
            if (assignment != null) {
                // The assignment's receiver is passed along as the target of the extraction.
                return listOf(OCExtractAssignmentIntentionAction(assignment, assignment.receiverExpression))
            }
        }

        "create-missing-cases" == fixit.title && params.size >= 1 -> {
            val element = locatePsiElement(params[0].newText, context.project)
            // Any location inside the switch selects the whole statement.
            val switch = PsiTreeUtil.getParentOfType(element, OCSwitchStatement::class.java)
            if (switch != null) {
                return listOf(OCCreateMissingSwitchCasesFix(switch))
            }
        }

        "validate-const-expr" == fixit.title && params.size >= 2 -> {
            val beginElem = locatePsiElement(params[0].newText, context.project)
            val endElem = locatePsiElement(params[1].newText, context.project)

            val errExpr = PsiTreeUtil.getNonStrictParentOfType(
                PsiTreeUtil.findCommonParent(beginElem, endElem), OCExpression::class.java)
            val fixes = mutableListOf<IntentionAction>()
            // The visitor reports the non-constant parts of the expression; each reported
            // reference to a variable yields an offer to make that variable const, one fix per
            // reported reference.
            errExpr?.accept(object : OCConstantExpressionVisitor() {
                override fun nonConstExpression(expression: OCExpression) {
                    if (expression is OCReferenceExpression) {
                        val symbol = expression.resolveToSymbol()
                        if (symbol is OCDeclaratorSymbol) {
                            fixes.add(OCAddTypeModifierIntentionAction(
                                symbol, OCTokenTypes.CONST_KEYWORD, context.project))
                        }
                    }
                }
            })

            // The list may be empty when nothing non-constant is a reference to a declarator
            // symbol.
            return fixes
        }

        "forward-declaration" == fixit.title && params.size >= 1 -> {
            val element = locatePsiElement(params[0].newText, context.project)

            val declarator = PsiTreeUtil.getParentOfType(element, OCDeclarator::class.java)
            if (declarator != null) {
                // The declared type as seen here is compared against resolving the same type with
                // the extra flag set to true.
                var type = declarator.resolvedType
                var resolvedType = declarator.type.resolve(declarator, true)
                // An import of the definition is offered only when the type here is unresolved or
                // only a forward-declared struct, while the fuller resolution finds a struct.
                if ((type.isUnresolved(context) ||
                        (type is OCStructType && type.isPredeclaration)) &&
                    resolvedType is OCStructType) {
                    val struct = resolvedType.structs[0]
                    val definitionSymbol = struct.getDefinitionSymbol(declarator.project)
                    if (definitionSymbol != null) {
                        return listOf(OCImportSymbolFix(
                            (declarator.parent as OCDeclaration).typeElement,
                            definitionSymbol, false, false))
                    }
                }
            }
        }

        "make-return" == fixit.title && params.size >= 2 -> {
            val element = locatePsiElement(params[0].newText, context.project)
            // Parameter 1 locates the symbol whose return type could become void as the
            // alternative fix.
            val symbolStr = params[1].newText
            val retTypeSymbol = if (symbolStr != null) locateSymbol(symbolStr, context.project).first else null
            val callable = PsiTreeUtil.getParentOfType(element, OCCallable::class.java)

            if (element != null && callable is OCCallable && retTypeSymbol != null) {
                // The return type of the enclosing function is resolved in order to build a
                // default return value.
                val returnType = callable.returnType.resolve(context)
                val body = callable.body
                // Without a body, nothing is offered. Otherwise two alternatives are returned:
                // append a return of the return type's default value, or change the return type to
                // void.
                if (body != null)
                    return listOf<OCQuickFix>(
                        OCAddElementIntentionAction("Add return statement", body,
                            OCElementFactory
                                .statementFromText("return ${returnType.getDefaultValue(context)};", element)),
                        OCChangeTypeIntentionAction(retTypeSymbol, OCVoidType.instance(), true,
                            context as OCCompilationContext))
            }
        }

        else -> throw IllegalArgumentException("Unknown clang fixit ${fixit.title}")
    }

    // Reached only when a recognized branch could not build its fix.
    return emptyList()
}

/**
 * Parses the text as a type element in the scope of psiContext and resolves it; text that does not
 * parse as a type yields null.
 */
private fun decodeType(typeStr: String, psiContext: PsiElement, context: OCResolveContext): OCType? {
    return OCElementFactory.typeElementFromTextOrNull(
        typeStr, psiContext, false)?.type?.resolve(context)
}

/**
 * A null location becomes an empty string, which matches none of the patterns and so yields null.
 */
fun locatePsiElement(location: String?, project: Project): PsiElement? =
    locatePsiElementPair(location ?: "", project).first

/**
 * Parses a clang location and returns the PSI element covering it together with the optional
 * ":word" suffix. Three forms are accepted: path:line:col, col:endcol for a range on one line;
 * path:line:col, line:endline:endcol for a range over several lines; and path:line:col with an
 * optional :mode for a single point.
 */
fun locatePsiElementPair(location: String, project: Project): Pair<PsiElement?, String?> {
    // the spelling location of a macro expansion is ignored
    val mark = location.indexOf(" <Spelling=", ignoreCase = false)

    // The two range patterns must be tried before matcher3, because matcher3's trailing wildcard
    // would also match their text and drop the end position.
    val matcher1 = Pattern.compile("<?(.*):([0-9]+):([0-9]+), col:([0-9]+).*").matcher(
        if (mark != -1) location.substring(0, mark) else location)
    val matcher2 = Pattern.compile("<?(.*):([0-9]+):([0-9]+), line:([0-9]+):([0-9]+).*").matcher(
        if (mark != -1) location.substring(0, mark) else location)
    // In this pattern, group 5 is the text after a third colon; in "a.cpp:4:2:return-type" it is
    // "return-type".
    val matcher3 = Pattern.compile("<?(.*):([0-9]+):([0-9]+)(:(.*))?.*").matcher(
        if (mark != -1) location.substring(0, mark) else location)

    var path: String
    var startLine = 0
    var endLine = 0
    var startCol = 0
    var endCol = 0
    var mode: String? = null

    if (matcher1.matches()) {
        path = matcher1.group(1)
        startLine = matcher1.group(2).toInt()
        endLine = startLine
        startCol = matcher1.group(3).toInt()
        endCol = matcher1.group(4).toInt()
        mode = null
    } else if (matcher2.matches()) {
        path = matcher2.group(1)
        startLine = matcher2.group(2).toInt()
        startCol = matcher2.group(3).toInt()
        endLine = matcher2.group(4).toInt()
        endCol = matcher2.group(5).toInt()
        mode = null
    } else if (matcher3.matches()) {
        path = matcher3.group(1)
        startLine = matcher3.group(2).toInt()
        endLine = startLine
        startCol = matcher3.group(3).toInt()
        endCol = startCol

        mode = matcher3.group(5)
    } else {
        return null to null
    }

    // The path is resolved through the virtual file system with a refresh, so files not yet known
    // to the IDE can still be found.
    val file = VfsUtil.findFile(Paths.get(path), true)

    val psiFile = if (file != null) PsiManager.getInstance(project).findFile(file) else null
    val document = psiFile?.let { PsiDocumentManager.getInstance(project).getDocument(it) }
    // No element is returned for files without a document, files in languages not supported here,
    // or end lines beyond the document's line count.
    if (document == null || !OCLanguageUtils.isSupported(psiFile) || endLine > document.lineCount) {
        return null to null
    } else {
        val start = document.getLineStartOffset(startLine - 1) + startCol - 1
        val end = document.getLineStartOffset(endLine - 1) + endCol - 1

        // Starting from the leaf at the start offset, the search climbs until an element also
        // covers the character at the end offset. The end column is inclusive, so for columns 5 to
        // 9 the range must reach at least one past offset 48.
        var element: PsiElement? = psiFile!!.findElementAt(start)
        while (element != null && !element.textRange.containsOffset(end + 1))
            element = element.parent

        // a whole macro call is replaced by its expansion
        val macro = PsiTreeUtil.getParentOfType(element, OCMacroCall::class.java)
        // The expansion is substituted only when the element spans the whole macro call and the
        // call has an expansion expression.
        if (element != null && macro != null && macro.textRange == element.textRange)
            macro.expansionExpression?.let { element = it }

        return element to mode
    }
}

/**
 * Resolves a location to the symbol of its nearest enclosing symbol declarator and passes the
 * location's mode suffix through unchanged. The symbol is null when the location cannot be found
 * or no declarator encloses it.
 */
private fun locateSymbol(location: String, project: Project): Pair<OCSymbol?, String?> {
    val (element, mode) = locatePsiElementPair(location, project)
    return if (element != null)
        PsiTreeUtil.getParentOfType(element, OCSymbolDeclarator::class.java)?.symbol to mode
    else null to null
}
