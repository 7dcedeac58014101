/*
 * Provides pattern helpers for completion contributors that work on Podfiles. Each registered
 * provider is limited to files of the CocoaPods file type. callArgCapture builds a pattern for a
 * position inside a given argument of a named Ruby call. callCapture saves the enclosing RCall in
 * the ProcessingContext under a private key. The argument condition and subclass providers then
 * read that call back through capturedCall.
 */
package com.jetbrains.cidr.cocoapods.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.openapi.util.Key;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.jetbrains.cidr.cocoapods.CocoaPodsFileType;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;

public class CocoaPodsCompletionContributorBase extends CompletionContributor {
  public static final PsiElementPattern.Capture<PsiElement> POD_FILE_ELEMENT = PlatformPatterns.psiElement()
    .inVirtualFile(PlatformPatterns.virtualFile().ofType(CocoaPodsFileType.FILE_TYPE));

  /**
   * This is the slot where callCapture stores the matched call so later conditions in the same
   * match can reach it.
   */
  private static final Key<RCall> CAPTURED_CALL_KEY = Key.create("Captured Podfile call");

  /**
   * For example, name "pod", argLevel 1, argIndex 0 and a string argument class match an element
   * whose parent is the first argument of a pod call. The argument must be a direct argument:
   * indexOf gives -1 for nested elements, so they never match.
   */
  protected static PsiElementPattern.Capture<PsiElement> callArgCapture(@NotNull @NonNls final String name,
                                                                        int argLevel,
                                                                        final int argIndex,
                                                                        @NotNull Class<? extends RPsiElement> argClass) {
    PsiElementPattern.Capture<RCall> callCapture = callCapture();
    PatternCondition<RPsiElement> argInCallPattern = new PatternCondition<RPsiElement>("name & index in call") {
      @Override
      public boolean accepts(@NotNull RPsiElement arg, ProcessingContext context) {
        RCall call = capturedCall(context);
        List<RPsiElement> args = call.getArguments();
        return name.equals(call.getCommand()) && args.indexOf(arg) == argIndex;
      }
    };
    // The inside(callCapture) condition comes before the with condition. That order saves the call
    // into the context before argInCallPattern reads it.
    PsiElementPattern.Capture<? extends RPsiElement> argCapture = PlatformPatterns.psiElement(argClass).inside(callCapture).with(argInCallPattern);
    return PlatformPatterns.psiElement().withSuperParent(argLevel, argCapture);
  }

  protected static PsiElementPattern.Capture<RCall> callCapture() {
    return PlatformPatterns.psiElement(RCall.class).save(CAPTURED_CALL_KEY);
  }

  @NotNull
  protected static RCall capturedCall(@NotNull ProcessingContext context) {
    RCall call = context.get(CAPTURED_CALL_KEY);
    assert call != null;
    return call;
  }

  /**
   * Every place pattern is combined with POD_FILE_ELEMENT, so providers never run outside
   * Podfiles.
   */
  protected void extendForPodFile(ElementPattern<? extends PsiElement> place, CompletionProvider<CompletionParameters> completionProvider) {
    extend(CompletionType.BASIC, POD_FILE_ELEMENT.and(place), completionProvider);
  }
}
