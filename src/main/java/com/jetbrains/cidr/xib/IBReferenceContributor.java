/*
 * Registers four reference providers so that identifiers inside Interface Builder XML carry
 * references. In a .xib file, each XmlTag is mapped to its DOM element, and an IBString element
 * supplies its own reference. In .xib or .storyboard files, attribute values get a fixed reference
 * type chosen by where they sit: an outlet property or an action selector or segue unwindAction
 * under a connections tag, or any customClass attribute. The providers share no state, and each
 * returns at most one reference per element.
 */
package com.jetbrains.cidr.xib;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomManager;
import com.jetbrains.cidr.xib.dom.IBString;
import com.jetbrains.cidr.xib.references.SBActionReference;
import com.jetbrains.cidr.xib.references.SBClassReference;
import com.jetbrains.cidr.xib.references.SBOutletReference;

import org.jetbrains.annotations.NotNull;

import static com.intellij.patterns.XmlPatterns.*;

public class IBReferenceContributor extends PsiReferenceContributor {
  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    // The pattern matches every PSI element in a .xib file, not only tags, so the instanceof check
    // below discards everything else. This provider does not cover .storyboard files.
    registrar.registerReferenceProvider(
      psiElement().inVirtualFile(virtualFile()
                                        .withExtension("xib")),
      new PsiReferenceProvider() {
        @NotNull
        @Override
        public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
          if (element instanceof XmlTag) {
            final DomManager manager = DomManager.getDomManager(element.getProject());

            final XmlTag xmlTag = (XmlTag)element;
            // A tag with no DOM mapping yields no IBString, and the instanceof check rejects it
            // along with any other DOM element kind.
            final DomElement domElement = manager.getDomElement(xmlTag);
            if (domElement instanceof IBString) {
              final PsiReference reference = ((IBString)domElement).getPsiReference(xmlTag);
              // When the IBString offers no reference, the provider falls through to the empty
              // array rather than returning an array that holds null.
              if (reference != null) {
                return new PsiReference[]{reference};
              }
            }
          }
          return PsiReference.EMPTY_ARRAY;
        }
      });

    // This shared filter lets the three attribute providers below work in both .xib and
    // .storyboard files.
    final ElementPattern<VirtualFile> filePattern = or(
      virtualFile().withExtension("xib"),
      virtualFile().withExtension("storyboard"));

    // Only the property value of an outlet tag qualifies, and only when some enclosing tag is
    // named connections. inside() accepts any ancestor, not just the direct parent.
    registrar.registerReferenceProvider(
      xmlAttributeValue().inside(xmlAttribute("property").inside(xmlTag().withName("outlet").inside(xmlTag().withName("connections")))).inVirtualFile(filePattern),

      new PsiReferenceProvider() {
        @NotNull
        @Override
        public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
          return new PsiReference[]{
            new SBOutletReference(element)
          };
        }
      });

    // Action selectors and segue unwind actions both go to SBActionReference, so a single provider
    // serves the two patterns joined by or().
    registrar.registerReferenceProvider(
      or(xmlAttributeValue().inside(xmlAttribute("selector").inside(xmlTag().withName("action").inside(xmlTag().withName("connections")))).inVirtualFile(filePattern),
         xmlAttributeValue().inside(xmlAttribute("unwindAction").inside(xmlTag().withName("segue").inside(xmlTag().withName("connections")))).inVirtualFile(filePattern)),

      new PsiReferenceProvider() {
        @NotNull
        @Override
        public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
          return new PsiReference[]{
            new SBActionReference(element)
          };
        }
      });

    // A customClass value on any tag qualifies; unlike the providers above, no connections
    // ancestor is required.
    registrar.registerReferenceProvider(xmlAttributeValue().inside(xmlAttribute("customClass")).inVirtualFile(filePattern),
                                        new PsiReferenceProvider() {
                                          @NotNull
                                          @Override
                                          public PsiReference[] getReferencesByElement(@NotNull PsiElement element,
                                                                                       @NotNull ProcessingContext context) {
                                            return new PsiReference[]{
                                              new SBClassReference(element)
                                            };
                                          }
                                        });
  }
}
