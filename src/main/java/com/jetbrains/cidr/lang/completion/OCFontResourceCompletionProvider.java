/*
 * Produces font-name references for a message argument, offering either family names or individual
 * font names from the font list of the Apple SDK chosen by the expression's active configuration.
 */
package com.jetbrains.cidr.lang.completion;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.fonts.OCFontManager;
import com.jetbrains.cidr.lang.AppleSdkDetector;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.resolve.references.OCFontResourceReference;
import com.jetbrains.cidr.lang.resolve.references.OCResourceCompletionProvider;
import com.jetbrains.cidr.lang.resolve.references.OCResourceReference;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class OCFontResourceCompletionProvider extends OCResourceCompletionProvider {
  private final boolean myFamily;

  public OCFontResourceCompletionProvider(@NonNls String className, @NonNls String argumentSelector, boolean family) {
    super(className, argumentSelector);
    myFamily = family;
  }

  /**
   * Returns null, so no reference is made, when the font manager, the SDK for the active
   * configuration or that SDK's font list is unavailable. The method is synchronized on the
   * provider instance, so concurrent calls on one provider run one at a time.
   */
  @Override
  protected synchronized @Nullable OCResourceReference createReference(OCExpression expression, @Nullable PsiElement referenceElement) {
    OCFontManager fontManager = OCFontManager.getInstance();
    if (fontManager == null) return null;
    AppleSdk sdk = AppleSdkDetector.getInstance().getSdk(OCInclusionContextUtil.getActiveConfiguration(expression));
    if (sdk == null) return null;
    OCFontManager.Fonts fonts = fontManager.getFonts(sdk);
    if (fonts == null) return null;
    List<String> variants = myFamily ? fonts.getFamilyNames() : fonts.getNames();
    return new OCFontResourceReference(expression, variants);
  }
}
