package com.jetbrains.cidr.lang.resolve.references;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reference from a string literal to a resource file (or directory, such as an image set) that the file of the
 * literal can load by bundle path; the registered resource files providers tell which files those are.
 */
public class OCFileResourceReference extends PsiCachingReferenceBase<PsiElement> implements OCResourceReference {
  private final @Nullable Set<String> myExtensions;
  private final boolean myExtensionInLiteral;
  private final boolean myIsDirectory;

  public OCFileResourceReference(@NotNull PsiElement element, @Nullable Set<String> extensions, boolean extensionInLiteral, boolean isDirectory) {
    super(element, true);
    myExtensions = extensions;
    myExtensionInLiteral = extensionInLiteral;
    myIsDirectory = isDirectory;
  }

  /**
   * The name a literal gives the file at this bundle path, or null when the file does not fit (a file where a
   * directory is asked for, or another extension). Without an extension filter the name keeps its extension.
   */
  private @Nullable String getResourceName(@NotNull String path, @NotNull VirtualFile file) {
    if (file.isDirectory() != myIsDirectory) return null;
    if (myExtensions != null && !myExtensions.contains(StringUtil.toLowerCase(FileUtilRt.getExtension(path)))) return null;
    return myExtensionInLiteral || myExtensions == null ? path : FileUtilRt.getNameWithoutExtension(path);
  }

  /** The resource files by name, from every registered resource files provider. */
  private @NotNull SortedMap<String, VirtualFile> getResources() {
    SortedMap<String, VirtualFile> result = new TreeMap<>();
    PsiFile psiFile = getElement().getContainingFile();
    VirtualFile file = psiFile == null ? null : psiFile.getOriginalFile().getVirtualFile();
    if (file == null) return result;
    for (OCResourceFilesProvider provider : OCResourceFilesProvider.EP_NAME.getExtensionList()) {
      for (Map.Entry<String, VirtualFile> entry : provider.getAccessibleResourceFiles(psiFile.getProject(), file).entrySet()) {
        String name = getResourceName(entry.getKey(), entry.getValue());
        if (name != null) result.putIfAbsent(name, entry.getValue());
      }
    }
    return result;
  }

  @Override
  public @NotNull List<LookupElement> getLookupElements(@NotNull String openingQuote, @NotNull String closingQuote) {
    List<LookupElement> result = new ArrayList<>();
    for (String name : getResources().keySet()) {
      result.add(LookupElementBuilder.create(openingQuote + name + closingQuote));
    }
    return result;
  }

  @Override
  public @Nullable PsiElement resolveInner() {
    String text = getElement().getText();
    if (text == null) return null;
    // The literal's text inside its quotes; an Objective-C literal also starts with '@'.
    VirtualFile file = getResources().get(StringUtil.unquoteString(StringUtil.trimStart(text, "@")));
    if (file == null) return null;
    PsiManager manager = PsiManager.getInstance(getElement().getProject());
    return file.isDirectory() ? manager.findDirectory(file) : manager.findFile(file);
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) return false;
    OCFileResourceReference reference = (OCFileResourceReference)o;
    return myExtensionInLiteral == reference.myExtensionInLiteral && myIsDirectory == reference.myIsDirectory &&
           Objects.equals(myExtensions, reference.myExtensions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), myExtensions, myExtensionInLiteral, myIsDirectory);
  }
}
