/*
 * Turns clangd fix-it hints into IntelliJ quick-fix actions for C and C++ code.
 * `getClangQuickFixes` dispatches on the hint id and reads the hint's string parameters in an
 * order fixed per id. Three helpers feed it: `locateSymbol` turns an encoded location into the
 * symbol declared there, `locatePsiElement` turns one into the PSI element covering that range,
 * and `decodeType` parses a type spelled as text. Both locators go through `locatePsiElementPair`,
 * which finds the file, widens the element to cover the whole range and steps into macro
 * expansions. Every lookup needs the resolve context's project to be non-null.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.ASTNode
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.cidr.lang.OCInspectionsBundle
import com.jetbrains.cidr.lang.daemon.clang.clangd.Location
import com.jetbrains.cidr.lang.daemon.clang.clangd.retrieveLocation
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionFixItHint
import com.jetbrains.cidr.lang.inspections.getSimplifyQuickFix
import com.jetbrains.cidr.lang.parser.OCTokenTypes
import com.jetbrains.cidr.lang.psi.OCAssignmentExpression
import com.jetbrains.cidr.lang.psi.OCCallable
import com.jetbrains.cidr.lang.psi.OCConstructorFieldInitializer
import com.jetbrains.cidr.lang.psi.OCCppNamespaceQualifier
import com.jetbrains.cidr.lang.psi.OCDeclaration
import com.jetbrains.cidr.lang.psi.OCDeclarator
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition
import com.jetbrains.cidr.lang.psi.OCMacroCall
import com.jetbrains.cidr.lang.psi.OCNamespaceQualifierOwner
import com.jetbrains.cidr.lang.psi.OCQualifiedExpression
import com.jetbrains.cidr.lang.psi.OCReferenceElement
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
import com.jetbrains.cidr.lang.symbols.OCSymbolContext
import com.jetbrains.cidr.lang.symbols.OCSymbolGroupContext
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
import com.jetbrains.cidr.lang.types.OCUnknownType
import com.jetbrains.cidr.lang.types.OCVoidType
import com.jetbrains.cidr.lang.types.visitors.OCArrayToPointerChanger
import com.jetbrains.cidr.lang.util.OCCodeInsightUtil
import com.jetbrains.cidr.lang.util.OCElementFactory
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeaturesHelper
import org.eclipse.lsp4j.Position
import java.nio.file.Paths

fun Position.getOffset(document: Document) : Int {
    return document.getLineStartOffset(line) + character
}

/**
 * Matches an arrow-introduced trailing return type and captures what follows the arrow, so
 * `decodeType` can rewrite it into a parenthesised suffix. The pattern is compiled on first use
 * only.
 */
private val trailingRetTypeRe by lazy {
    "\\s*->\\s*(.*)[\\)|\\(\\s]*".toRegex()
}

/**
 * Builds the quick fixes for one fix-it hint. Each branch checks the id and a minimum parameter
 * count, then resolves its parameters. Symbol parameters go through `locateSymbol`, range ends
 * through `locatePsiElement`, and types through `decodeType`. A branch returns as soon as its
 * fixes are built. When a lookup fails or too few parameters are given, control falls to the empty
 * list at the end. An unrecognised non-empty id throws, while an empty id yields no fixes.
 */
fun getClangQuickFixes(fixit: ClionFixItHint, context: OCResolveContext, psiContext: PsiElement, urlConverter: ClangUrlConverter): List<IntentionAction> {
    val params = fixit.params
    // Parameters are the symbol location, the target type text and an optional subject label for
    // the fix.
    if (fixit.id == "change-type" && params.size >= 2) {
        var rSymbolStr = params[0]
        var toTypeStr = params[1]
        var subject: String? = null
        if (params.size >= 3) {
            subject = params[2]
        }
        if (toTypeStr != null && rSymbolStr != null) {
            val project: Project? = context.project
            val symbolPair = locateSymbol(rSymbolStr, project!!, urlConverter)
            val symbol = symbolPair.first
            // The location's mode string is "return-type" when the return type, not the declared
            // type, should change.
            val mode = symbolPair.second
            var toType = decodeType(toTypeStr, psiContext, context)
            if (symbol != null && toType != null) {
                // Array types are first turned into pointer types, because a declaration cannot be
                // changed to hold an array by value in the same way. The result is then passed
                // through the clang type visitor.
                toType = toType.transformType(OCArrayToPointerChanger.INSTANCE).accept(ClangQuickFixTypeVisitor())
                val oldType = symbol.getResolvedType(context)
                // A reference target is stripped to its referenced type when the current type is
                // not a reference. For example, an `int` declaration hinted toward `int&` becomes
                // a change to `int`.
                if (oldType !is OCCppReferenceType && toType is OCCppReferenceType) {
                    toType = toType.refType
                }
                // The old type's const/volatile qualifiers are carried over to the new type. For
                // example, old `const int` with target `long` gives `const long`.
                val toTypeWithCV = toType?.cloneWithCVQualifiers(oldType.cvQualifiers, context.project)
                // If the qualified target is equal to the old type, the unqualified target is kept
                // so the fix still changes something. For example, old `const int` with target
                // `int` keeps `int`, because `const int` would be a no-op.
                if (toTypeWithCV?.equals(oldType, context) != true)
                    toType = toTypeWithCV
                return listOf(OCChangeTypeIntentionAction(symbol, toType, "return-type" == mode, subject, context as OCCompilationContext))
            }
        }
    }
    else if (fixit.id == "create-constructor" && params.size >= 1) {
        val symbolStr = params[0]
        val project: Project? = context.project
        val symbolPair = locateSymbol(symbolStr, project!!, urlConverter)
        val symbol = symbolPair.first
        // For a function symbol, the constructor is created in the function's parent class.
        var classSymbol : OCSymbolWithQualifiedName? = null;
        if (symbol is OCStructSymbol)
            classSymbol = symbol
        else if (symbol is OCFunctionSymbol)
            classSymbol = symbol.parent
        // Undecodable parameter types become the unknown type rather than being dropped, so the
        // constructor keeps the hinted parameter count.
        val paramTypes = params.drop(1).map { decodeType(it, psiContext, context) ?: OCUnknownType.INSTANCE }
        if (classSymbol != null) {
            return listOf(
                OCCreateNewDefinitionIntentionAction(
                    OCSymbolKind.CPP_CONSTRUCTOR_DECLARATION, psiContext, classSymbol, classSymbol.name,
                    OCFunctionType(OCVoidType.instance(), paramTypes)
                )
            )
        }
    }
    else if (fixit.id == "create-default-constructor" && params.size >= 1) {
        val classSymbolStr = params[0]
        val project: Project? = context.project
        val classSymbolPair = locateSymbol(classSymbolStr, project!!, urlConverter)
        val classSymbol = classSymbolPair.first
        val addParametersForBaseClasses = params.size >= 2 && params[1] == "true"
        if (classSymbol is OCStructSymbol) {
            return listOf(OCCreateDefaultConstructorFix(classSymbol, addParametersForBaseClasses, context.project))
        }
    }
    else if (fixit.id == "add-super-constructor" && params.size >= 2) {
        val ctorSymbolStr = params[0]
        val project: Project? = context.project
        val ctorSymbolPair = locateSymbol(ctorSymbolStr, project!!, urlConverter)
        val ctorSymbol = ctorSymbolPair.first
        val superClassSymbolStr = params[1]
        val superClassSymbolPair = locateSymbol(superClassSymbolStr, project, urlConverter)
        val superClassSymbol = superClassSymbolPair.first
        if (ctorSymbol is OCFunctionSymbol && superClassSymbol is OCStructSymbol) {
            return listOf(OCAddSuperConstructorCallsFix(ctorSymbol, superClassSymbol, context.project))
        }
    }
    else if (fixit.id == "initialize-field" && params.size >= 2) {
        val fieldStr = params[0]
        val project: Project? = context.project
        val fieldSymbolPair = locateSymbol(fieldStr, project!!, urlConverter);
        val field = fieldSymbolPair.first
        val ctorSymbolStr = params[1]
        val ctorSymbolPair = locateSymbol(ctorSymbolStr, project, urlConverter)
        val ctorSymbol = ctorSymbolPair.first
        if (field is OCDeclaratorSymbol && ctorSymbol is OCFunctionSymbol) {
            val parent = field.parent
            val fieldPsi = field.locateDefinition(context.project)
            val ctorPsi = ctorSymbol.locateFunctionDefinition(context.project)
            val fieldType = field.getResolvedType(context)
            // Fixes are only offered for a field of a struct or class whose constructor has a
            // definition in the source.
            if (parent is OCStructSymbol && ctorPsi is OCFunctionDefinition) {
                val fixes = ArrayList<IntentionAction>()
                // Passing the value in through a new constructor parameter is always offered
                // first.
                fixes.add(OCAddParametersToConstructorAction(field, parent, ctorPsi, ctorSymbol))
                // A reference field cannot be default-initialised, so the offer is to change it to
                // the referenced type. The initializer-based fixes are skipped for references.
                if (fieldType is OCCppReferenceType) {
                    fixes.add(
                        OCChangeTypeIntentionAction(field, fieldType.refType, context as OCCompilationContext)
                    )
                } else {
                    // An explicit initializer in the constructor is only offered for non-struct
                    // fields. Struct fields get a default-constructor fix further down instead.
                    if (fieldType !is OCStructType)
                        fixes.add(OCAddFieldInitializerFix(ctorPsi, field))

                    // An in-class initializer is offered only when the file's compiler supports
                    // in-class member initialization and the field's definition is a declarator.
                    if (OCCompilerFeaturesHelper.supportsInClassInitialization(psiContext.containingFile)) {
                        if (fieldPsi is OCDeclarator)
                            fixes.add(OCAddInitializerIntentionAction(fieldPsi, field))
                    }
                }
                // A const field can also be fixed by dropping `const`, which is offered in
                // addition to the fixes above.
                if (field.isConst) {
                    fixes.add(
                        OCRemoveTypeModifierIntentionAction(
                            field, OCTokenTypes.CONST_KEYWORD, context.project
                        )
                    )
                }
                // For a field of struct type, creating a default constructor in the field's own
                // type makes the field default-initialisable.
                if (fieldType is OCStructType) {
                    fixes.add(
                        OCCreateDefaultConstructorFix(fieldType.symbol, false, context.project)
                    )
                }
                return fixes
            }
        }
    }
    else if (fixit.id == "add-initializer" && params.size >= 1) {
        val s = params[0]
        val project: Project? = context.project
        val fieldPair = locateSymbol(s, project!!, urlConverter)
        val field = fieldPair.first
        val declarator = field?.locateDefinition(context.project)
        if (field is OCDeclaratorSymbol && declarator is OCDeclarator) {
            return listOf(OCAddInitializerIntentionAction(declarator, field))
        }
    }
    else if (fixit.id == "set-base-class" && params.size >= 2) {
        val classSymbolStr = params[0]
        val baseClassSymbolStr = params[1]
        val project: Project? = context.project
        val classSymbolPair = locateSymbol(classSymbolStr, project!!, urlConverter)
        val classSymbol = classSymbolPair.first
        val baseClassSymbolPair = locateSymbol(baseClassSymbolStr, project, urlConverter)
        val baseClassSymbol = baseClassSymbolPair.first
        if (classSymbol != null && baseClassSymbol != null) {
            return listOf(OCSetSuperclassIntentionAction(classSymbol, baseClassSymbol, OCVisibility.PUBLIC, context as OCCompilationContext))
        }
    }
    else if (fixit.id == "change-function-signature" && params.size >= 1) {
        val symbolStr = params[0]
        val paramTypes: MutableList<OCType?> = ArrayList<OCType?>()
        val argumentsList = ArrayList<PsiElement?>()
        val project: Project? = context.project
        val symbolPair = locateSymbol(symbolStr, project!!, urlConverter)
        val declaration: OCSymbol? = null
        val symbol = symbolPair.first
        // Parameters come in triples: type, argument start location, argument end location
        for (i in 1 until params.size step 3) {
            val type = decodeType(params[i], psiContext, context)
            paramTypes.add(type)
            val r1LineStr = params[i + 1]
            val project: Project? = context.project
            val e1 = locatePsiElement(r1LineStr, project!!, urlConverter)

            val r2LineStr = params[i + 2]
            val project1: Project? = context.project
            val e2 = locatePsiElement(r2LineStr, project1!!, urlConverter)

            // Each argument is the innermost expression enclosing both ends of its range, or null
            // if there is none. The argument list stays index-aligned with the parameter types.
            val commonParent = PsiTreeUtil.findCommonParent(e1, e2)
            val arg = PsiTreeUtil.getNonStrictParentOfType(commonParent, OCExpression::class.java)
            argumentsList.add(arg)
        }
        // If any parameter type failed to decode, no fix is offered, since the new signature would
        // be incomplete.
        if (symbol is OCFunctionSymbol && !paramTypes.contains(null)) {
            // When the hint points at a definition, the signature change is applied to its
            // associated symbol, falling back to the definition itself.
            val resultSymbol = if (symbol.isDefinition) symbol.getAssociatedSymbol(context.project) ?: symbol else symbol;
            // The new function type combines the symbol's effective type with the decoded
            // parameter types.
            val newFunctionType = OCFunctionType(symbol.getEffectiveType(context.project), paramTypes)
            val fixes = ArrayList<IntentionAction>()
            if (resultSymbol is OCFunctionSymbol) {
                fixes.add(OCChangeFunctionSignatureIntentionAction(resultSymbol, newFunctionType, argumentsList, context, psiContext))
            }
            val parent = symbol.getResolvedOwner(context)
            val isStatic = symbol.resolveIsFriendOrStatic(context)
            // Besides changing the signature, creating a new definition with the new type in the
            // same owner is offered. It keeps the original's friend/static status.
            fixes.add(
                OCCreateNewDefinitionIntentionAction(
                    symbol.kind.toDeclarationKind(), psiContext, declaration, parent, symbol.name, newFunctionType, isStatic
                )
            )
            return fixes;
        }
    }
    else if (fixit.id == "remove-declaration" && params.size >= 1) {
        val symbolStr = params[0]
        val subject : String? =
            if (params.size >= 2) params[1] else null
        var symbol : OCSymbol? = null
        if (symbolStr != null) {
            val project: Project? = context.project
            val symbolPair = locateSymbol(symbolStr, project!!, urlConverter)
            symbol = symbolPair.first
        }
        if (symbol != null) {
            return listOf(OCRemoveDeclarationIntentionAction(subject, symbol, context.project))
        }
    }
    else if (fixit.id == "remove-declaration-but-initializer" && params.size >= 1) {
        val symbolStr = params[0]
        val subject: String? =
            if (params.size >= 2) params[1] else null
        var symbol: OCSymbol? = null
        if (symbolStr != null) {
            val project: Project? = context.project
            val symbolPair = locateSymbol(symbolStr, project!!, urlConverter)
            symbol = symbolPair.first
        }
        if (symbol != null) {
            return listOf(
                OCRemoveDeclarationButInitializerIntentionAction(subject, symbol, context.project)
            )
        }
    }
    else if (fixit.id == "remove-elements" && params.size >= 3) {
        val intentionName = params[0]
        val r1 = params[1]
        val project: Project? = context.project
        val e1 = locatePsiElement(r1, project!!, urlConverter)

        val r2 = params[2]
        val project1: Project? = context.project
        val e2 = locatePsiElement(r2, project1!!, urlConverter)
        val checkSideEffects = params.size >= 4 && params[3] == "check-side-effects"
        if (e1 != null && e2 != null) {
            var presentation : PsiElement? = PsiTreeUtil.findCommonParent(e1, e2)
            // Take the outermost element that still covers exactly the same text
            while (presentation != null && presentation.parent.textRange == presentation.textRange) {
                presentation = presentation.getParent()
            }
            // With the flag set, no fix is offered when the element to remove has side effects, or
            // when no covering element was found.
            if (checkSideEffects && (presentation == null || OCCodeInsightUtil.hasSideEffects(presentation)))
                return listOf()
            return listOf(OCRemoveElementsIntentionAction(presentation, intentionName))
        }
    }
    else if (fixit.id == "safe-delete" && params.size >= 1) {
        val symbolStr = params[0]
        var symbol: OCSymbol? = null
        if (symbolStr != null) {
            val project: Project? = context.project
            val symbolPair = locateSymbol(symbolStr, project!!, urlConverter)
            symbol = symbolPair.first
        }
        val definition = symbol?.locateDefinition(context.project)
        if (symbol != null && definition != null) {
            return listOf(OCSafeDeleteIntentionAction(definition, symbol.getNameWithKindLowercase(context as OCCompilationContext)))
        }
    }
    else if (fixit.id == "remove-type-modifier" && params.size >= 2) {
        val symbolStr = params.get(0)
        var symbol: OCSymbol? = null
        if (symbolStr != null) {
            val project: Project? = context.project
            val symbolPair = locateSymbol(symbolStr, project!!, urlConverter)
            symbol = symbolPair.first
        }
        // The keyword is looked up by prefixing it, so "const" becomes the key "OCKeyword:const".
        // An unknown keyword throws even if the symbol did not resolve.
        val modifier = OCTokenTypes.ourAllNameToTokenType.get("OCKeyword:" + params.get(1))
            ?: throw IllegalArgumentException("Unknown token " + params.get(1))
        val isNameWithParent = params.size >= 3 && params.get(2) == "name-with-parent"
        if (symbol is OCSymbolWithParent) {
            if (isNameWithParent) {

                return listOf(
                    OCRemoveTypeModifierIntentionAction(
                        symbol, modifier, symbol.getNameWithParent(context), context.project
                    )
                )
            }
            return listOf(
                OCRemoveTypeModifierIntentionAction(symbol, modifier, context.project)
            )
        }
    }
    else if (fixit.id == "add-type-modifier" && params.size >= 2) {
        val symbolStr = params.get(0)
        var symbol: OCSymbol? = null
        if (symbolStr != null) {
            val project: Project? = context.project
            val symbolPair = locateSymbol(symbolStr, project!!, urlConverter)
            symbol = symbolPair.first
        }
        val modifier = OCTokenTypes.ourAllNameToTokenType.get("OCKeyword:" + params.get(1))
            ?: throw IllegalArgumentException("Unknown token " + params.get(1))
        val processSameSymbols = params.size >= 3 && params.get(2) == "with-same-symbols"
        if (symbol is OCSymbolWithParent) {
            return listOf(OCAddTypeModifierIntentionAction(symbol, modifier, context.project, processSameSymbols))
        }
    }
    else if (fixit.id == "change-text" && params.size >= 4) {
        val intentionName = params[0]
        val r1 = params[1]
        val project: Project? = context.project
        val e1 = locatePsiElement(r1, project!!, urlConverter)
        val r2 = params[2]
        val project1: Project? = context.project
        val e2 = locatePsiElement(r2, project1!!, urlConverter)
        val text = params.get(3)
        if (e1 != null && e2 != null) {
            // The replaced span runs from the start element's offset to the end of the end
            // element. For example, e1 at 100 and e2 at 110 with length 3 give length 13, covering
            // offsets 100 through 112.
            return listOf(
                OCChangeTextIntentionAction(
                    e1.containingFile, e1.textOffset, e2.textOffset + e2.textLength - e1.textOffset,
                    text, intentionName
                )
            )
        }
    }
    else if (fixit.id == "reuse-declaration" && params.size >= 1) {
        val symbolStr = params[0]
        var symbol : OCSymbol? = null
        if (symbolStr != null) {
            val project: Project? = context.project
            val symbolPair = locateSymbol(symbolStr, project!!, urlConverter)
            symbol = symbolPair.first
        }
        if (symbol != null) {
            return listOf(
                OCReuseDeclarationIntentionAction(
                    symbol,
                    OCInspectionsBundle.message("intention.name.reuse.previous.declaration", symbol.getNameWithKindLowercase(context as OCCompilationContext)),
                    context.project
                )
            )
        }
    }
    else if (fixit.id == "rename-declaration" && params.size >= 1) {
        val symbolStr = params[0]
        var symbol : OCSymbol? = null
        if (symbolStr != null) {
            val project: Project? = context.project
            val symbolPair = locateSymbol(symbolStr, project!!, urlConverter)
            symbol = symbolPair.first
        }
        if (symbol != null) {
            return listOf(
                OCRenameSymbolIntentionAction(symbol, context as OCCompilationContext)
            )
        }
    }
    else if (fixit.id == "create-new-definition" && params.size >= 1) {
        val r1LineStr = params[0]
        val project: Project? = context.project
        val location = locatePsiElement(r1LineStr, project!!, urlConverter)
        // This search is strict, so the located element itself is not considered, only its
        // ancestors.
        val ref = PsiTreeUtil.getParentOfType(
            location,
            OCReferenceElement::class.java,
            OCQualifiedExpression::class.java,
            OCCppNamespaceQualifier::class.java
        )
        // Symbol contexts and the name are only read from references and qualified expressions.
        // Namespace qualifiers get neither, so they skip the create-definition fixes.
        val ctx : OCSymbolGroupContext? =
            when (ref) {
                is OCReferenceElement -> ref.symbolContext
                is OCQualifiedExpression -> ref.symbolContext
                else -> null
            }
        val name: String? =
            when (ref) {
                is OCReferenceElement -> ref.name
                is OCQualifiedExpression -> ref.name
                else -> null
            }
        val fixes = ArrayList<IntentionAction>()
        if (ctx != null) {
            // One create-definition fix is tried per candidate symbol context. Contexts for which
            // no fix can be built produce null and are dropped.
            ctx.symbolContexts.map{OCCreateNewDefinitionIntentionAction.getCreateNewDefinitionFix(it as OCSymbolContext, ref as PsiElement, name)}
                .filterNotNullTo(fixes)
        }
        // Renaming the reference is offered whenever some reference-like element was found.
        if (ref != null) {
            fixes.add(OCRenameReferenceIntentionAction(ref));
        }
        // A reference that is a constructor field initializer name gets no import fix. Otherwise
        // import is preferred, and predeclaring is the fallback when import is not available here.
        if (ref is OCReferenceElement && ref.getParent() !is OCConstructorFieldInitializer) {
            var fix: IntentionAction = OCImportSymbolFix(ref)
            if (!fix.isAvailable(ref.project, null, ref.containingFile)) {
                fix = OCPredeclareSymbolIntentionAction(ref)
            }
            fixes.add(fix)
        } else if (ref is OCCppNamespaceQualifier) {
            var parent: PsiElement = ref
            while (parent is OCCppNamespaceQualifier) {
                parent = parent.parent
            }
            if (parent is OCDeclarator) {
                val symbolRef = OCSymbolReference.getLocalReference(
                    OCSymbolReferenceResolver.getQualifiedName(parent as OCNamespaceQualifierOwner),
                    parent
                )
                // Non-imported symbols are included so that candidates from files not yet included
                // are found. Only the first candidate whose import fix is available is added.
                val fixContext = OCResolveContext.forPsi(parent)
                fixContext.setProcessNonImported(true)
                for (s in fixContext.resolveToSymbols(symbolRef, true, false)) {
                    val fix = OCImportSymbolFix(parent, s)
                    if (fix.isAvailable(parent.getProject(), null, parent.containingOCFile as PsiFile?)) {
                        fixes.add(fix)
                        break
                    }
                }
            } else if (parent is OCReferenceElement) {
                var fix: IntentionAction = OCImportSymbolFix(parent)
                if (!fix.isAvailable(parent.project, null, ref.containingFile)) {
                    fix = OCPredeclareSymbolIntentionAction(parent)
                }
                fixes.add(fix)
            }
        }
        return fixes
    }
    else if (fixit.id == "auto-import" && params.size >= 1) {
        val r1 = params[0]
        val project: Project? = context.project
        val e1 = locatePsiElement(r1, project!!, urlConverter)
        val declarator = PsiTreeUtil.getParentOfType(e1, OCDeclarator::class.java)
        // The declarator's type is resolved again from its own PSI. Only a struct result leads to
        // a fix.
        val foundType = if (declarator != null && declarator.getType() != null) declarator.getType()!!.resolve(declarator as PsiElement, true) else null
        if (foundType is OCStructType) {
            // The first struct behind the type is used. The import targets its definition symbol,
            // so a fix is offered only if that definition exists.
            val structSymbol = foundType.structs[0] as OCStructSymbol
            val typeSymbol = structSymbol.getDefinitionSymbol(declarator!!.project)
            if (typeSymbol != null) {
                val parent = declarator.parent
                val type = (parent as OCDeclaration).typeElement
                // The declarator's parent is expected to be a declaration, and the import fix is
                // attached to its type element.
                return listOf(OCImportSymbolFix(type as PsiElement, typeSymbol, false, false))
            }
        }
    }
    else if (fixit.id == "declare-in-parent" && params.size >= 1) {
        val r1 = params.get(0)
        val project: Project? = context.project
        val e1 = locatePsiElement(r1, project!!, urlConverter);
        val declarator = PsiTreeUtil.getParentOfType(e1, OCDeclarator::class.java)
        val qualifier = declarator?.namespaceQualifier
        val symbol = declarator?.symbol
        if (qualifier != null) {
            val parentSymbol = OCReferenceElementImpl.getAppropriateToAppendSymbol(qualifier, OCResolveContext.forPsi(qualifier as PsiElement))
            val symbolKind = (symbol as OCSymbolWithQualifiedName).getResolvedKind(context)
            // A field declared out of line with a qualifier is created as a static member of the
            // parent.
            val staticMember = symbolKind === OCSymbolKind.STRUCT_FIELD
            val fix = OCCreateNewDefinitionIntentionAction(symbolKind, declarator as PsiElement, null, parentSymbol, declarator.name,
                symbol.getResolvedType(context), staticMember);

            // The fix runs in silent mode.
            fix.setSilentMode(true)
            return listOf(fix)
        }
    }
    else if (fixit.id == "change-visibility" && params.size >= 2) {
        val symbolStr = params.get(0)
        var symbol: OCSymbol? = null
        if (symbolStr != null) {
            val project: Project? = context.project
            val symbolPer = locateSymbol(symbolStr, project!!, urlConverter);
            symbol = symbolPer.first
        }
        val r1 = params.get(1)
        val project: Project? = context.project
        val e1 = locatePsiElement(r1, project!!, urlConverter)
        if (symbol is OCSymbolWithParent && e1 != null) {
            val fixes = ArrayList<IntentionAction>()

            // If the located symbol is a definition with a separate predeclaration, visibility is
            // changed on the predeclaration, because that is where the access specifier applies.
            if (!symbol.isPredeclaration) {
                val predecl = symbol.getAssociatedSymbol(context.project);
                if (predecl is OCSymbolWithParent && predecl.isPredeclaration)
                    symbol = predecl;
            }

            val parent = e1.parent
            // For an access like `obj.member` or `ptr->member`, the qualifier's type is passed so
            // that access through that type is taken into account.
            val optQualType = if (parent is OCQualifiedExpression) parent.qualifier.resolvedType else null
            val visibility = OCVisibility.getMinimalVisibilityForSymbolToBeAccessible(symbol, e1, optQualType)
            // The list can hold zero, one or two visibility changes, depending on how the required
            // visibility compares to PUBLIC and PROTECTED in OCVisibility's ordering.
            if (visibility >= OCVisibility.PUBLIC) {
                fixes.add(
                    OCChangeVisibilityIntentionAction(
                        symbol, OCVisibility.PUBLIC, context as OCCompilationContext
                    )
                )
            }
            if (visibility >= OCVisibility.PROTECTED) {
                fixes.add(
                    OCChangeVisibilityIntentionAction(
                        symbol, OCVisibility.PROTECTED, context as OCCompilationContext
                    )
                )
            }
            return fixes
        }
    }
    else if (fixit.id == "make-default" && params.size >= 1) {
        val symbolStr = params[0]
        var symbol: OCSymbol? = null;
        if (symbolStr != null) {
            val project: Project? = context.project
            val symbolPair = locateSymbol(symbolStr, project!!, urlConverter)
            symbol = symbolPair.first
        }
        if (symbol is OCFunctionSymbol) {
            val ast = symbol.locateDefinition(context.project)
            if (ast is OCDeclarator) {
                val fixes = ArrayList<IntentionAction>()
                // Only the declarator's direct children are searched for the `delete` keyword. If
                // it is not found, only the removal fix is offered.
                val deleteKeyword: ASTNode? = ast.node.getChildren(null).find { it.elementType == OCTokenTypes.DELETE_KEYWORD }
                if (deleteKeyword != null) {
                    fixes.add(
                        OCChangeTextIntentionAction(
                            deleteKeyword.psi.containingFile,
                            deleteKeyword.startOffset, deleteKeyword.textLength, "default",
                            OCInspectionsBundle.message(
                                "quick.fix.make_default",
                                symbol.getNameWithKindLowercase(context as OCCompilationContext)
                            )
                        )
                    )
                }
                fixes.add(OCRemoveDeclarationIntentionAction(symbol, context.project))
                return fixes
            }
        }
    }
    else if (fixit.id == "change-function-crv" && params.size >= 3) {
        val symbolStr = params[0]
        var symbol: OCSymbol? = null;
        if (symbolStr != null) {
            val project: Project? = context.project
            val symbolPair = locateSymbol(symbolStr, project!!, urlConverter)
            symbol = symbolPair.first
        }
        val constAttr = params[1]
        val volatileAttr = params[2]
        if (symbol is OCFunctionSymbol) {
            val fixes = ArrayList<IntentionAction>()
            // A fix is added only when the wanted state differs from the current one. For example,
            // "true" on a non-const function adds a make-const fix, while "" adds nothing. The
            // list may come back empty.
            if (constAttr.isNotEmpty()) {
                val isConst = constAttr == "true"
                if (isConst != symbol.isConst) {
                    fixes.add(OCChangeFunctionConstAction(symbol, isConst, context as OCCompilationContext))
                }
            }
            if (volatileAttr.isNotEmpty()) {
                val isVolatile = volatileAttr == "true"
                if (isVolatile != symbol.isVolatile) {
                    fixes.add(OCChangeFunctionVolatileAction(symbol, isVolatile, context as OCCompilationContext))
                }
            }
            return fixes;
        }
    }
    else if (fixit.id == "insert-cast" && params.size == 3) {
        val e1LineStr = params[0]
        val project: Project? = context.project
        val e1 = locatePsiElement(e1LineStr, project!!, urlConverter)
        val e2LineStr = params[1]
        val project1: Project? = context.project
        val e2 = locatePsiElement(e2LineStr, project1!!, urlConverter)
        val commonParent = PsiTreeUtil.findCommonParent(e1, e2)
        // The enclosing expression is widened while its parent expression covers exactly the same
        // text, so the cast wraps the outermost expression with that extent.
        var expr = PsiTreeUtil.getNonStrictParentOfType(commonParent, OCExpression::class.java)
        val toTypeStr = params[2]
        val toType = decodeType(toTypeStr, psiContext, context)
        val assignment = PsiTreeUtil.getParentOfType(expr, OCAssignmentExpression::class.java)
        while (expr != null && expr.parent is OCExpression && expr.parent.textRange == expr.textRange) {
            expr = expr.getParent() as OCExpression?
        }
        // No cast is offered for an expression on the receiving side of an assignment.
        if ((expr != null) && assignment != null && PsiTreeUtil.isAncestor(assignment.receiverExpression, expr, false)) {
            return listOf()
        }
        // A cast is offered only if the expression starts where the hinted range starts, the
        // target is not an array type, and the type-compatibility check says the expression can be
        // cast to the target.
        if ((expr != null) && e1 != null && expr.textOffset == e1.textOffset && toType != null && toType !is OCArrayType
            && toType.checkCompatible(expr.resolvedType, expr, psiContext, context).canBeCasted(toType, expr.resolvedType, context)
        ) {
            return listOf(OCInsertCastIntentionAction(expr, toType, false))
        }
    }
    else if (fixit.id == "make-function-virtual" && params.size >= 2) {
        val symbolStr = params[0]
        var symbol: OCSymbol? = null;
        if (symbolStr != null) {
            val project: Project? = context.project
            val symbolPair = locateSymbol(symbolStr, project!!, urlConverter)
            symbol = symbolPair.first
        }
        val isPure = params.get(1) == "true"
        if (symbol is OCFunctionSymbol) {
            return listOf(OCMakeFunctionVirtualFix(symbol, isPure, context.project))
        }
    }
    else if (fixit.id == "extract-assignment" && params.size >= 2) {
        val r1 = params[0]
        val project: Project? = context.project
        val e1 = locatePsiElement(r1, project!!, urlConverter)
        val r2 = params[1]
        val project1: Project? = context.project
        val e2 = locatePsiElement(r2, project1!!, urlConverter)
        val commonParent = PsiTreeUtil.findCommonParent(e1, e2);
        val expr = PsiTreeUtil.getNonStrictParentOfType(commonParent, OCAssignmentExpression::class.java);
        val assignment = PsiTreeUtil.getParentOfType(expr, OCAssignmentExpression::class.java, false)
        if (assignment != null) {
            return listOf(OCExtractAssignmentIntentionAction(assignment, assignment.receiverExpression))

        }
    }
    else if (fixit.id == "create-missing-cases" && params.size >= 1) {
        val r1 = params[0]
        val project: Project? = context.project
        val e1 = locatePsiElement(r1, project!!, urlConverter);
        val switch = PsiTreeUtil.getParentOfType(e1, OCSwitchStatement::class.java)
        if (switch != null) {
            return listOf(OCCreateMissingSwitchCasesFix(switch))
        }
    }
    else if (fixit.id == "validate-const-expr" && params.size >= 2) {
        val r1 = params[0]
        val project: Project? = context.project
        val e1 = locatePsiElement(r1, project!!, urlConverter);
        val r2 = params[1]
        val project1: Project? = context.project
        val e2 = locatePsiElement(r2, project1!!, urlConverter);
        val commonParent = PsiTreeUtil.findCommonParent(e1, e2);
        val expr = PsiTreeUtil.getNonStrictParentOfType(commonParent, OCExpression::class.java);
        val fixes = ArrayList<IntentionAction>()
        expr?.accept(ClangQuickFixValidateVisitor(fixes, context))
        return fixes
    }
    else if (fixit.id == "forward-declaration" && params.size >= 1) {
        val r1 = params.get(0)
        val project: Project? = context.project
        val e1 = locatePsiElement(r1, project!!, urlConverter);
        val declarator = PsiTreeUtil.getParentOfType(e1, OCDeclarator::class.java)
        if (declarator != null) {
            val astType = declarator.getResolvedType()
            val foundType = declarator.getType()!!.resolve(declarator as PsiElement, true)
            // A fix is offered only if the declarator's type is unresolved or a predeclared
            // struct, while resolving its type element finds a struct with a definition.
            if ((astType.isUnresolved(context) || (astType is OCStructType && astType.isPredeclaration)) && foundType is OCStructType) {
                val structSymbol = foundType.structs[0] as OCStructSymbol
                val typeSymbol = structSymbol.getDefinitionSymbol(declarator.project)
                if (typeSymbol != null) {
                    val parent = declarator.parent
                    val type = (parent as OCDeclaration).typeElement
                    return listOf(OCImportSymbolFix(type as PsiElement, typeSymbol, false, false))
                }
            }
        }
    }
    else if (fixit.id == "make-return" && params.size >= 2) {
        val rLine = params[0]
        val project: Project? = context.project
        val rightBrace = locatePsiElement(rLine, project!!, urlConverter)
        val r1 = params[1]
        var symbol:OCSymbol? = null
        if (r1 != null) {
            val project1: Project? = context.project
            val symbolPair = locateSymbol(r1, project1!!, urlConverter)
            symbol = symbolPair.first
        }
        val callable = PsiTreeUtil.getParentOfType(rightBrace, OCCallable::class.java)
        if (rightBrace != null && callable != null && symbol != null) {
            val type = callable.getReturnType().resolve(context)
            val block = callable.getBody()
            if (block != null) {
                // The first fix adds `return <default value of the return type>;` to the function
                // body, with the statement parsed in the context of the closing brace.
                val fix1 = OCAddElementIntentionAction(
                    OCInspectionsBundle.message("quick.fix.add_return_statement"), block as PsiElement,
                    OCElementFactory.statementFromText("return " + type.getDefaultValue(context) + ";", rightBrace) as PsiElement
                )
                // The second fix changes the return type to void. The `true` flag selects the
                // return type, as the "return-type" mode does in change-type.
                val fix2 = OCChangeTypeIntentionAction(symbol, OCVoidType.instance(), true, context as OCCompilationContext)
                return listOf(fix1, fix2)
            }
        }
    }
    else if (fixit.id == "simplify" && params.size >= 2) {
        val fix = getSimplifyQuickFix(params, context, urlConverter)
        if (fix != null)
            return listOf(fix)
    }
    else if (fixit.id.isNotEmpty()) {
        throw IllegalArgumentException("Unknown clang fixit " + fixit.id)
    }
    // Reached when an id's parameter checks or lookups fail, or when the id is empty.
    return listOf()
}

/**
 * Parses hinted type text into a resolved type. It returns null when the text does not parse as a
 * type element.
 */
private fun decodeType(typeStr: String, psiContext: PsiElement, context: OCResolveContext): OCType? {
    // The replacement keeps only the captured return type, in parentheses. For example, `auto
    // (char) -> int` becomes `auto (char)(int)`.
    val replacer = {aRe: MatchResult -> "(" + aRe.groups.get(1)?.value + ")" }
    val text = trailingRetTypeRe.replace(typeStr, replacer)
    val typeElement = OCElementFactory.typeElementFromTextOrNull(text, psiContext, false)
    return typeElement?.getType()?.resolve(context)
}

/**
 * Returns the symbol declared by the nearest strict ancestor declarator of the located element,
 * together with the location's mode string. Both are null when the location does not resolve.
 */
private fun locateSymbol(location: String, project: Project, urlConverter: ClangUrlConverter): Pair<OCSymbol?, String?> {

    val resPair = locatePsiElementPair(location, project, urlConverter)
    val res = resPair.first
    val mode = resPair.second
    if (res != null) {
        val declarator = PsiTreeUtil.getParentOfType(res, OCSymbolDeclarator::class.java)
        return Pair<OCSymbol? , String?>(declarator?.symbol, mode)
    }
    return Pair<OCSymbol?, String?>(null, null)
}

/**
 * Returns only the element covering the location, without its mode.
 */
fun locatePsiElement(location: String, project: Project, urlConverter: ClangUrlConverter): PsiElement? {
    val elemPair = locatePsiElementPair(location, project, urlConverter)
    return elemPair.first
}

private fun locatePsiElementPair(location: String, project: Project, urlConverter: ClangUrlConverter): Pair<PsiElement?, String?> {
    // The string is parsed into a file path, an offset range and a mode. An unparsable location
    // gives a pair of nulls.
    val loc = location.retrieveLocation(project, urlConverter)
    if (loc != null)
        return locatePsiElementPair(loc, project)
    return Pair<PsiElement?, String?>(null, null)
}

/**
 * Finds the smallest element starting at the range start that covers the range end, adjusted for
 * macros. It returns it with the location's mode, or a pair of nulls when the file or element is
 * missing.
 */
fun locatePsiElementPair(location: Location, project: Project): Pair<PsiElement?, String?> {
    // The path is looked up in the virtual file system with a refresh, then mapped to its PSI file
    // for the project.
    val vFile = VfsUtil.findFile(Paths.get(location.filePath), true)
    val psiFile = vFile?.let { PsiManager.getInstance(project).findFile(it) }
    if (psiFile != null) {
        val startElem = psiFile.findElementAt(location.offset1)
        if (startElem != null) {
            // Widen the element until it covers the end of the range, stepping over macro calls
            var parent: PsiElement = startElem
            // The text range must contain `offset2 + 1`, meaning the element ends at or after the
            // character following `offset2`. For example, for offsets 10 and 14, the loop stops at
            // an element whose range ends at 15 or later.
            while (!parent.textRange.containsOffset(location.offset2 + 1)) {
                // A macro call is stepped past to its next sibling instead of its parent, so the
                // search continues along the text after the macro rather than going up the tree.
                parent = if (parent is OCMacroCall) parent.nextSibling else parent.parent
            }

            // When the result is exactly a macro call's extent, the macro's expansion expression
            // is used instead, so callers see the expanded expression.
            val macro = PsiTreeUtil.getParentOfType(parent, OCMacroCall::class.java)
            if (macro != null && macro.textRange == parent.textRange) {
                val expr = macro.expansionExpression
                if (expr != null) parent = expr as PsiElement
            }
            return Pair<PsiElement, String?>(parent, location.mode)
        }
    }
    return Pair<PsiElement?, String?>(null, null)
}
