/*
 * Registers a reference provider so that string literals in asset-catalog Contents.json files
 * become image references. The platform calls registerReferenceProviders once. For each element in
 * a matching file, the anonymous provider checks the element's kind and its two parent levels. It
 * returns either one AssetCatalogImageReferenceImpl wrapping the literal or an empty array.
 */
package com.jetbrains.cidr.xcode.model.xcassets.impl.psi;

import com.intellij.json.psi.JsonLiteral;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.VirtualFilePattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ProcessingContext;
import com.jetbrains.cidr.xcode.model.xcassets.impl.AssetCatalogUtils;

import org.jetbrains.annotations.NotNull;

public class AssetCatalogReferenceContributor extends PsiReferenceContributor {
  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    // Only Contents.json files whose parent directory has one of these extensions get references.
    VirtualFilePattern parent = PlatformPatterns.virtualFile().withExtension(new String[]{"launchimage", "appiconset", "imageset"});
    // The pattern accepts every element in a matching file, so the element-kind filtering happens
    // inside the provider below.
    registrar.registerReferenceProvider(
      PlatformPatterns.psiElement().inVirtualFile(PlatformPatterns.virtualFile().withName("Contents.json").withParent(parent)),
      new PsiReferenceProvider() {
        @NotNull
        @Override
        public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
          // Only a literal the helper reads as a string, directly inside a property of a JSON
          // object, gets a reference; every other element gets none.
          if (!(element instanceof JsonLiteral)) {
            return PsiReference.EMPTY_ARRAY;
          }

          JsonLiteral expression = (JsonLiteral)element;

          String name = AssetCatalogUtils.expressionString(expression);
          if (name == null) {
            return PsiReference.EMPTY_ARRAY;
          }

          PsiElement property = element.getParent();

          // Both the key and the value literal of a property have the property as parent, so
          // either can pass this check; a literal inside an array does not.
          if (!(property instanceof JsonProperty)) {
            return PsiReference.EMPTY_ARRAY;
          }

          PsiElement image = property.getParent();

          if (!(image instanceof JsonObject)) {
            return PsiReference.EMPTY_ARRAY;
          }

          // Exactly one reference is created, anchored on the literal itself.
          return new PsiReference[]{new AssetCatalogImageReferenceImpl(expression)};
        }
      }
    );
  }
}
