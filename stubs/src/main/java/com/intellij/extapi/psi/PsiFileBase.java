// Stand-in for the host platform's PsiFileBase: the PSI file of one language over a file view provider.
package com.intellij.extapi.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.PsiElementBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the file's saved text into a tree on the first getNode; the child getters and
 * findElementAt walk that tree.
 */
public abstract class PsiFileBase extends PsiElementBase implements PsiFile {
  private final FileViewProvider myViewProvider;
  private final Language myLanguage;

  protected PsiFileBase(@NotNull FileViewProvider viewProvider, @NotNull Language language) {
    myViewProvider = viewProvider;
    myLanguage = language;
  }

  public @NotNull FileViewProvider getViewProvider() {
    return myViewProvider;
  }

  public @NotNull Language getLanguage() {
    return myLanguage;
  }

  @Override
  public @NotNull Project getProject() {
    return myViewProvider.getManager().getProject();
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return myViewProvider.getVirtualFile();
  }

  @Override
  public @NotNull String getName() {
    return getVirtualFile().getName();
  }

  @Override
  public long getModificationStamp() {
    return getVirtualFile().getTimeStamp();
  }

  private com.intellij.psi.impl.source.tree.TreeElement myTree;

  /** The file's syntax tree, parsed once from the file's text by the parser definition of its language; null when none is registered. */
  @Override
  public synchronized @Nullable com.intellij.lang.ASTNode getNode() {
    // Once built, the tree is kept even if the file changes, unlike the platform's PSI, which
    // follows edits.
    com.intellij.lang.ParserDefinition definition =
      myTree == null ? com.intellij.lang.LanguageParserDefinitions.INSTANCE.forLanguage(myLanguage) : null;
    if (definition != null) {
      String text = getText();
      com.intellij.lang.PsiBuilder builder =
        com.intellij.lang.PsiBuilderFactory.getInstance().createBuilder(getProject(), null, null, myLanguage, text == null ? "" : text);
      myTree = (com.intellij.psi.impl.source.tree.TreeElement)definition.createParser(getProject()).parse(definition.getFileNodeType(), builder);
      myTree.setPsi(this);
    }
    return myTree;
  }

  private static @Nullable PsiElement psi(@Nullable com.intellij.lang.ASTNode node) {
    return node == null ? null : node.getPsi();
  }

  @Override
  public PsiElement @NotNull [] getChildren() {
    List<PsiElement> children = new ArrayList<>();
    com.intellij.lang.ASTNode root = getNode();
    for (com.intellij.lang.ASTNode child = root == null ? null : root.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child instanceof com.intellij.psi.impl.source.tree.CompositeElement && psi(child) != null) children.add(psi(child));
    }
    return children.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public @Nullable PsiElement getFirstChild() {
    com.intellij.lang.ASTNode root = getNode();
    return root == null ? null : psi(root.getFirstChildNode());
  }

  @Override
  public @Nullable PsiElement getLastChild() {
    com.intellij.lang.ASTNode root = getNode();
    return root == null ? null : psi(root.getLastChildNode());
  }

  /** The text of the file, as its virtual file holds it; null when it cannot be read. */
  @Override
  public @Nullable String getText() {
    try {
      // Unsaved editor changes are not seen, unlike the platform, whose file text follows the open
      // document.
      return com.intellij.openapi.vfs.VfsUtilCore.loadText(getVirtualFile());
    }
    catch (java.io.IOException e) {
      return null;
    }
  }

  /** The token at the offset in the file's syntax tree; null outside the text or without a tree. */
  @Override
  public @Nullable PsiElement findElementAt(int offset) {
    com.intellij.lang.ASTNode node = getNode();
    if (node == null || offset < 0 || offset >= node.getTextLength()) return null;
    while (node.getFirstChildNode() != null) {
      com.intellij.lang.ASTNode child = node.getFirstChildNode();
      while (child.getTreeNext() != null && child.getStartOffset() + child.getTextLength() <= offset) child = child.getTreeNext();
      node = child;
    }
    return psi(node);
  }

  @SuppressWarnings("unchecked")
  protected <T> T @NotNull [] findChildrenByClass(@NotNull Class<T> aClass) {
    List<T> result = new ArrayList<>();
    for (PsiElement child : getChildren()) {
      if (aClass.isInstance(child)) result.add((T)child);
    }
    return result.toArray((T[])java.lang.reflect.Array.newInstance(aClass, result.size()));
  }

  @Override
  public @Nullable com.intellij.psi.PsiDirectory getParent() {
    return getContainingDirectory();
  }

  private com.intellij.psi.tree.IElementType myElementType;
  private com.intellij.psi.tree.IElementType myContentElementType;

  /** Sets the element type of the file and the type its contents are parsed as. */
  protected void init(@NotNull com.intellij.psi.tree.IElementType elementType, @NotNull com.intellij.psi.tree.IElementType contentElementType) {
    // Only stored: nothing here reads either type, and parsing uses the parser definition's file
    // node type.
    myElementType = elementType;
    myContentElementType = contentElementType;
  }
}
