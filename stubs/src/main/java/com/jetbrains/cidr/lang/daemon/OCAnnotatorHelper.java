// Stand-in for the C/C++ language engine's OCAnnotatorHelper: the per-language hooks the C-family annotator asks.
package com.jetbrains.cidr.lang.daemon;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiReference;
import com.jetbrains.cidr.lang.inspections.OCInspection;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCSynthesizeProperty;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCPropertySymbol;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCAnnotatorHelper {
  ExtensionPointName<OCAnnotatorHelper> EP_NAME = ExtensionPointName.create("cidr.lang.annotatorHelper");

  int getClangVersion();

  @Nullable String checkAvailability(@NotNull OCSymbol symbolToCheck, @NotNull OCResolveConfiguration inConfiguration);

  void checkDynamicIVar(@NotNull OCAnnotatorSink sink, @NotNull OCSynthesizeProperty property, @NotNull OCPropertySymbol propertySymbol,
                        @NotNull OCReferenceElement ivarRef);

  boolean customizeResolveErrorForReference(@NotNull PsiReference ref,
                                            @NotNull Ref<Class<? extends OCInspection>> inspectionClass,
                                            @NotNull Ref<IntentionAction> quickFix,
                                            @NotNull Ref<String> message,
                                            @NotNull Ref<OCClassSymbol> receiverClassRef,
                                            @NotNull Ref<String> referencedName);
}
