/*
 * Supplies annotator hooks for strings resources. The Clang version, availability and dynamic ivar
 * hooks do nothing beyond returning fixed values. The only active hook rewrites
 * unresolved-reference errors for string resource references: it gives a not-localized message
 * naming the table file and offers a fix that provides localizations. Any other reference gets
 * false.
 */
package com.jetbrains.cidr.strings

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiReference
import com.jetbrains.cidr.lang.daemon.OCAnnotatorHelper
import com.jetbrains.cidr.lang.daemon.OCAnnotatorSink
import com.jetbrains.cidr.lang.inspections.OCInspection
import com.jetbrains.cidr.lang.psi.OCReferenceElement
import com.jetbrains.cidr.lang.psi.OCSynthesizeProperty
import com.jetbrains.cidr.lang.resolve.references.OCStringResourceReference
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol
import com.jetbrains.cidr.lang.symbols.objc.OCPropertySymbol
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration

class OCStringsAnnotatorHelper : OCAnnotatorHelper {
  override fun getClangVersion(): Int {
    return -1
  }

  override fun checkAvailability(symbolToCheck: OCSymbol, inConfiguration: OCResolveConfiguration): String? {
    return null
  }

  override fun checkDynamicIVar(sink: OCAnnotatorSink,
                                property: OCSynthesizeProperty,
                                propertySymbol: OCPropertySymbol,
                                ivarRef: OCReferenceElement) {
  }

  override fun customizeResolveErrorForReference(ref: PsiReference,
                                                 inspectionClass: Ref<Class<out OCInspection?>?>,
                                                 quickFix: Ref<IntentionAction?>,
                                                 message: Ref<String?>,
                                                 receiverClassRef: Ref<OCClassSymbol?>,
                                                 referencedName: Ref<String?>): Boolean {
    // On the false path nothing is set. Below, only message and quickFix are filled in, so
    // inspectionClass, receiverClassRef and referencedName keep whatever the caller put in them.
    if (ref !is OCStringResourceReference) return false

    message.set(ref.createUnresolvedErrorMessagePrefix())
    quickFix.set(OCProvideStringLocalizationsIntentionAction(ref))
    // True tells the caller that this reference's error was customized.
    return true
  }
}
