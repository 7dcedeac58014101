// Stand-in for the host platform's PsiBuilderFactory: makes a builder over a lexer's tokens that a parser marks up into a tree.
package com.intellij.lang;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class PsiBuilderFactory {
  private static final PsiBuilderFactory INSTANCE = new PsiBuilderFactory();

  public static @NotNull PsiBuilderFactory getInstance() {
    return INSTANCE;
  }

  /** A builder over the text's tokens; with no lexer given, the language's parser definition lexes it and names the tokens to skip. */
  public @NotNull PsiBuilder createBuilder(@Nullable Project project, @NotNull ASTNode chameleon, @Nullable Lexer lexer,
                                           @NotNull Language language, @NotNull CharSequence text) {
    // The chameleon node is not used here, and the project only goes to the lexer's creation.
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(language);
    if (lexer == null) lexer = definition.createLexer(project);
    TokenSet skipped = definition == null ? TokenSet.EMPTY : TokenSet.orSet(definition.getWhitespaceTokens(), definition.getCommentTokens());
    return new Builder(lexer, text, skipped, definition == null ? TokenSet.EMPTY : definition.getCommentTokens());
  }

  /** A comment token of the language's parser definition. */
  private static final class Comment extends com.intellij.psi.impl.source.tree.LeafPsiElement implements com.intellij.psi.PsiComment {
    Comment(IElementType type, CharSequence text) {
      super(type, text);
    }

    @Override
    public IElementType getTokenType() {
      return getElementType();
    }
  }

  private static final class WhiteSpace extends com.intellij.psi.impl.source.tree.LeafPsiElement implements com.intellij.psi.PsiWhiteSpace {
    WhiteSpace(IElementType type, CharSequence text) {
      super(type, text);
    }
  }

  private static final class Builder implements PsiBuilder {
    private final List<IElementType> myTypes = new ArrayList<>();
    private final List<String> myTexts = new ArrayList<>();
    private final TokenSet mySkipped;
    /** The nodes made so far, in text order; a finished marker wraps the ones made since it was set. */
    private final List<TreeElement> myNodes = new ArrayList<>();
    private int myToken;

    private final TokenSet myComments;

    Builder(Lexer lexer, CharSequence text, TokenSet skipped, TokenSet comments) {
      mySkipped = skipped;
      myComments = comments;
      lexer.start(text);
      for (IElementType type = lexer.getTokenType(); type != null; lexer.advance(), type = lexer.getTokenType()) {
        myTypes.add(type);
        myTexts.add(text.subSequence(lexer.getTokenStart(), lexer.getTokenEnd()).toString());
      }
      skip();
    }

    private void skip() {
      while (myToken < myTypes.size() && mySkipped.contains(myTypes.get(myToken))) take();
    }

    private void take() {
      IElementType type = myTypes.get(myToken);
      myNodes.add(myComments.contains(type) ? new Comment(type, myTexts.get(myToken))
                  : type == TokenType.WHITE_SPACE ? new WhiteSpace(type, myTexts.get(myToken))
                  : new com.intellij.psi.impl.source.tree.LeafPsiElement(type, myTexts.get(myToken)));
      myToken++;
    }

    @Override
    public @NotNull Marker mark() {
      int start = myNodes.size();
      return new Marker() {
        @Override
        public void done(@NotNull IElementType type) {
          CompositeElement node = new CompositeElement(type);
          int end = myNodes.size();
          while (end > start && mySkipped.contains(myNodes.get(end - 1).getElementType())) end--;
          List<TreeElement> children = myNodes.subList(start, end);
          for (TreeElement child : children) node.addChild(child, null);
          children.clear();
          myNodes.add(start, node);
        }

        // Does nothing here: mark() records only a position, so the nodes made since then stay in
        // place, as the platform keeps a dropped marker's tokens in its parent.
        @Override
        public void drop() {
        }
      };
    }

    @Override
    public boolean eof() {
      return myToken >= myTypes.size();
    }

    @Override
    public @Nullable IElementType getTokenType() {
      return eof() ? null : myTypes.get(myToken);
    }

    @Override
    public @Nullable String getTokenText() {
      return eof() ? null : myTexts.get(myToken);
    }

    @Override
    public void advanceLexer() {
      if (eof()) return;
      take();
      skip();
    }

    @Override
    public void error(@NotNull String messageText) {
      myNodes.add(new com.intellij.psi.impl.source.tree.PsiErrorElementImpl(messageText));
    }

    /** The last node finished, with the skipped tokens before and after it (whitespace, comments) taken into it. */
    @Override
    public @NotNull ASTNode getTreeBuilt() {
      // Unlike the platform, which returns the root marker's tree, this takes the last composite
      // node; e.g. nodes [whitespace, A, comment] give A, with the whitespace put before A's first
      // child and the comment appended.
      int index = myNodes.size() - 1;
      while (index > 0 && !(myNodes.get(index) instanceof CompositeElement)) index--;
      TreeElement root = myNodes.get(index);
      if (root instanceof CompositeElement) {
        TreeElement first = ((CompositeElement)root).getFirstChildNode();
        for (TreeElement before : myNodes.subList(0, index)) root.addChild(before, first);
        for (TreeElement after : myNodes.subList(index + 1, myNodes.size())) root.addChild(after, null);
      }
      return root;
    }
  }
}
