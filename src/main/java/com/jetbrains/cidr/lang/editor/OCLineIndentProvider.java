/*
 * Computes line indentation for files whose language is a kind of OCLanguage by extending the
 * Java-like, lexer-based indent provider. SYNTAX_MAP turns lexer tokens into syntax elements, so
 * SemanticEditorPosition navigation can recognise braces, keywords, labels, assignments, templates
 * and directives. getIndent first handles visibility-keyword lines, then lets the base class
 * decide, and only then applies its own rules. Those rules look at the last token of the previous
 * line, or, for a caret inside a line, at string literals and labels. When no rule matches, the
 * result depends on the shared static flag and two registry keys: null hands the indent to the
 * formatter, otherwise the line keeps the previous line's indent. The same switch drives
 * getJoinedLinesSpacing.
 */
package com.jetbrains.cidr.lang.editor;

import com.intellij.application.options.CodeStyle;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Indent.Type;
import com.intellij.lang.Language;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.util.HighlighterIteratorWrapper;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.TokenType;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.joinLines.JoinedLinesSpacingCalculator;
import com.intellij.psi.impl.source.codeStyle.SemanticEditorPosition;
import com.intellij.psi.impl.source.codeStyle.lineIndent.IndentCalculator;
import com.intellij.psi.impl.source.codeStyle.lineIndent.JavaLikeLangLineIndentProvider;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.hash.HashMap;
import com.intellij.util.text.CharArrayUtil;
import com.jetbrains.cidr.lang.OCLanguage;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.editor.OCTypedHandlerDelegate.ContextType;
import com.jetbrains.cidr.lang.formatting.OCFormatterUtil;
import com.jetbrains.cidr.lang.lexer.OCLexerWithDirectives;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.settings.OCCodeStyleSettings;
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator;

import java.util.function.Predicate;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.psi.impl.source.codeStyle.lineIndent.IndentCalculator.LINE_BEFORE;
import static com.jetbrains.cidr.lang.formatting.OCFormatterUtil.FORMAT_DIRECTIVES;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.*;

public class OCLineIndentProvider extends JavaLikeLangLineIndentProvider implements JoinedLinesSpacingCalculator{
  /**
   * Maps token types to the syntax elements that the base class and this class test with isAt. It
   * is filled once in the static block and only read afterwards. Unmapped tokens have no element,
   * so positions on them match none of the isAt checks.
   */
  private static final HashMap<IElementType, SemanticEditorPosition.SyntaxElement> SYNTAX_MAP = new HashMap<IElementType, SemanticEditorPosition.SyntaxElement>();
  /**
   * Matches a whitespace token that spans a line break, so the token after it is the first token
   * on its line.
   */
  private static final SemanticEditorPosition.Rule LINE_STARTER =
    position -> position.isAt(JavaLikeElement.Whitespace) && position.isAtMultiline();
  /**
   * Starts false in unit-test mode and true otherwise. It is read only for non-Objective-C
   * language kinds in canUseFormatterForIndentProcessing and is replaced through
   * setCanUseFormatterForIndent.
   */
  private static boolean ourCanUseFormatterForIndent = !ApplicationManager.getApplication().isUnitTestMode();

  static {
    SYNTAX_MAP.put(TokenType.WHITE_SPACE, JavaLikeElement.Whitespace);
    SYNTAX_MAP.put(SEMICOLON, JavaLikeElement.Semicolon);
    SYNTAX_MAP.put(LBRACE, JavaLikeElement.BlockOpeningBrace);
    SYNTAX_MAP.put(RBRACE, JavaLikeElement.BlockClosingBrace);
    SYNTAX_MAP.put(LBRACKET, JavaLikeElement.ArrayOpeningBracket);
    SYNTAX_MAP.put(RBRACKET, JavaLikeElement.ArrayClosingBracket);
    SYNTAX_MAP.put(RPAR, JavaLikeElement.RightParenthesis);
    SYNTAX_MAP.put(LPAR, JavaLikeElement.LeftParenthesis);
    SYNTAX_MAP.put(COLON, JavaLikeElement.Colon);
    SYNTAX_MAP.put(CASE_KEYWORD, JavaLikeElement.SwitchCase);
    SYNTAX_MAP.put(DEFAULT_KEYWORD, JavaLikeElement.SwitchDefault);
    SYNTAX_MAP.put(IF_KEYWORD, JavaLikeElement.IfKeyword);
    // while and catch share the if element, so the base class treats them like an if header that
    // governs the following statement.
    SYNTAX_MAP.put(WHILE_KEYWORD, JavaLikeElement.IfKeyword);
    SYNTAX_MAP.put(CATCH_KEYWORD, JavaLikeElement.IfKeyword);
    SYNTAX_MAP.put(ELSE_KEYWORD, JavaLikeElement.ElseKeyword);
    SYNTAX_MAP.put(FOR_KEYWORD, JavaLikeElement.ForKeyword);
    SYNTAX_MAP.put(DO_KEYWORD, JavaLikeElement.DoKeyword);
    SYNTAX_MAP.put(BLOCK_COMMENT, JavaLikeElement.BlockComment);
    SYNTAX_MAP.put(COMMA, JavaLikeElement.Comma);
    SYNTAX_MAP.put(LT, OCSElement.Lt);
    SYNTAX_MAP.put(EOL_COMMENT, JavaLikeElement.LineComment);
    SYNTAX_MAP.put(TRY_KEYWORD, JavaLikeElement.TryKeyword);
    SYNTAX_MAP.put(STRUCT_KEYWORD, OCSElement.StructLike);
    SYNTAX_MAP.put(CLASS_KEYWORD, OCSElement.StructLike);
    SYNTAX_MAP.put(ENUM_KEYWORD, OCSElement.StructLike);
    SYNTAX_MAP.put(UNION_KEYWORD, OCSElement.StructLike);
    SYNTAX_MAP.put(IDENTIFIER, OCSElement.Identifier);
    SYNTAX_MAP.put(RETURN_KEYWORD, OCSElement.ReturnLike);
    SYNTAX_MAP.put(BREAK_KEYWORD, OCSElement.ReturnLike);
    SYNTAX_MAP.put(CONTINUE_KEYWORD, OCSElement.ReturnLike);
    SYNTAX_MAP.put(PUBLIC_KEYWORD, OCSElement.PublicLike);
    SYNTAX_MAP.put(PROTECTED_KEYWORD, OCSElement.PublicLike);
    SYNTAX_MAP.put(PRIVATE_KEYWORD, OCSElement.PublicLike);
    // A backslash line escape counts as a line comment, so getIndent gives the line after a
    // backslash-continued line the same indent as that line.
    SYNTAX_MAP.put(EOL_ESCAPE, JavaLikeElement.LineComment);
    SYNTAX_MAP.put(TYPEDEF_KEYWORD, OCSElement.Typedef);
    SYNTAX_MAP.put(SWITCH_KEYWORD, OCSElement.Switch);

    // A later put replaces an earlier mapping for the same token type, so these loops override any
    // entry above that they share.
    for (IElementType type : OCTokenTypes.ASSIGNMENT_OPERATIONS.getTypes()) SYNTAX_MAP.put(type, OCSElement.EqualLike);
    for (IElementType type : OCFormatterUtil.FORMAT_DIRECTIVES.getTypes()) SYNTAX_MAP.put(type, OCSElement.DirectiveLike);

    SYNTAX_MAP.put(TEMPLATE_CPP_KEYWORD, OCSElement.TemplateLike);
    SYNTAX_MAP.put(AT, OCSElement.At);
  }

  /**
   * Moves the iterator over whitespace and comment tokens in the given direction. It stops at the
   * first other token, at a token that contains a newline (without stepping over it), or at the
   * end, so the walk never leaves the current line.
   */
  public static void skipWhiteSpacesInLine(@NotNull final HighlighterIterator
                                               it, @NotNull final CharSequence sequence, boolean forward) {
    while (!it.atEnd() && WHITE_SPACE_OR_COMMENT_BIT_SET.contains(it.getTokenType()) && !hasNewLine(sequence, it)) {
      if (forward) it.advance();
      else it.retreat();
    }
  }

  static boolean hasNewLine(@NotNull CharSequence sequence, @NotNull HighlighterIterator it) {
    return containsNewLine(sequence, it.getStart(), it.getEnd());
  }

  @Contract(pure = true)
  static boolean containsNewLine(@NotNull CharSequence text, int start, int end) {
    // An empty or inverted range is reported as having no newline without scanning the text.
    return start < end && StringUtil.contains(text, start, end, '\n');
  }

  /**
   * Syntax elements for tokens that JavaLikeElement does not distinguish; SYNTAX_MAP decides which
   * token types map to each one.
   */
  public enum OCSElement implements SemanticEditorPosition.SyntaxElement {
    StructLike,
    ReturnLike,
    DirectiveLike,
    Identifier,
    PublicLike,
    EqualLike,
    At,
    Lt,
    TemplateLike,
    Switch,
    Typedef;
  }

  @Nullable
  @Override
  protected SemanticEditorPosition.SyntaxElement mapType(@NotNull IElementType tokenType) {
    return getSyntaxElement(tokenType);
  }

  @Nullable
  public static SemanticEditorPosition.SyntaxElement getSyntaxElement(@Nullable IElementType tokenType) {
    return SYNTAX_MAP.get(tokenType);
  }

  @Override
  public boolean isSuitableForLanguage(@NotNull Language language) {
    // isKindOf also accepts languages derived from OCLanguage, not only OCLanguage itself.
    return language.isKindOf(OCLanguage.getInstance());
  }

  @Nullable
  @Override
  protected Indent getIndentInBlock(@NotNull Project project, @Nullable Language language,
                                    @NotNull SemanticEditorPosition blockStartPosition) {
    SemanticEditorPosition beforeStart = blockStartPosition.before().beforeOptional(JavaLikeElement.Whitespace);
    // The brace is the first token of the document, so there is no header to inspect.
    if (beforeStart.isAtEnd()) {
      return getDefaultIndentFromType(Type.NORMAL);
    }

    EditorEx editor = blockStartPosition.getEditor();
    PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    boolean validSource = file instanceof OCFile && language instanceof OCLanguage;
    OCCodeStyleSettings codeStyleSettings = validSource ? CodeStyle.getCustomSettings(file, OCCodeStyleSettings.class) : null;
    CommonCodeStyleSettings commonCodeStyleSettings = validSource ? CodeStyle.getLanguageSettings(file) : null;

    // A brace after ], ( or ^ opens a code block inside an expression and uses
    // INDENT_INSIDE_CODE_BLOCK spaces. codeStyleSettings is non-null here because validSource is
    // true.
    if (validSource &&
        (beforeStart.isAt(RBRACKET) || beforeStart.isAt(LPAR) || beforeStart.isAt(XOR))) {
      return Indent.getSpaceIndent(codeStyleSettings.INDENT_INSIDE_CODE_BLOCK);
    }

    // Not guarded by validSource: for example, in int a[] = { the brace follows = and its contents
    // get continuation indent.
    if (beforeStart.isAt(EQ) || beforeStart.isAt(AT)) {
      return getDefaultIndentFromType(Type.CONTINUATION);
    }

    if (validSource) {
      // The context type comes from a fresh highlighter iterator at the header token, so
      // namespace, C++ class and struct-like bodies each use their own setting.
      ContextType blockType = OCTypedHandlerDelegate.getContextTypeFromPosition(createEditorIteratorAtPosition(beforeStart));
      switch (blockType) {
        case Namespace:
          return Indent.getSpaceIndent(codeStyleSettings.INDENT_NAMESPACE_MEMBERS);
        case ClassCPP:
          return Indent.getSpaceIndent(codeStyleSettings.INDENT_CLASS_MEMBERS);
        case StructLike:
          return Indent.getSpaceIndent(codeStyleSettings.INDENT_C_STRUCT_MEMBERS);
        case SwitchStatement:
          // Case labels directly inside a switch body are indented only when
          // INDENT_CASE_FROM_SWITCH is set.
          return getDefaultIndentFromType(commonCodeStyleSettings.INDENT_CASE_FROM_SWITCH ? Type.NORMAL : Type.NONE);
        default:
      }
    }

    return super.getIndentInBlock(project, language, blockStartPosition);
  }

  @Override
  protected boolean dropIndentAfterReturnLike(@NotNull SemanticEditorPosition statementBeforeSemicolon) {
    // Lets the base class drop the indent after statements that begin with return, break or
    // continue.
    return statementBeforeSemicolon.isAt(OCSElement.ReturnLike);
  }

  @Override
  protected boolean isColonAfterLabelOrCase(@NotNull SemanticEditorPosition position) {
    // Only case, default, or an identifier label whose enclosing block is a switch count. A plain
    // goto label elsewhere does not count.
    return isSwitchContext(getColonAfterLabelCaseDefaultPublicContext(position));
  }

  @Contract(pure = true)
  private static boolean isSwitchContext(@NotNull Pair<SemanticEditorPosition, ContextType> context) {
    // A null first element means no colon context was found at all.
    SemanticEditorPosition editorPosition = context.first;
    if (editorPosition == null) return false;
    SemanticEditorPosition.SyntaxElement element = editorPosition.getCurrElement();
    return element == JavaLikeElement.SwitchCase || element == JavaLikeElement.SwitchDefault ||
           element == OCSElement.Identifier && context.second == ContextType.SwitchStatement;
  }

  @NotNull
  public static Pair<SemanticEditorPosition, ContextType> getColonAfterLabelCaseDefaultPublicContext(
    @NotNull SemanticEditorPosition finPos) {
    if (!finPos.isAt(JavaLikeElement.Colon))
      return Pair.create(null, null);
    SemanticEditorPosition maybeCaseDefaultPublic = finPos.copy();
    SemanticEditorPosition
      .SyntaxElement element =
      maybeCaseDefaultPublic.elementAfterOnSameLine(JavaLikeElement.SwitchCase, JavaLikeElement.SwitchDefault, OCSElement.PublicLike);
    if (element != null) return Pair.create(maybeCaseDefaultPublic, null);

    SemanticEditorPosition maybeLabelId =
      finPos.before().beforeOptionalMix(JavaLikeElement.Whitespace, JavaLikeElement.BlockComment);
    // The whitespace before the identifier must span a newline, so a label only counts when it is
    // the first token on its line.
    if (maybeLabelId.getCurrElement() == OCSElement.Identifier &&
        maybeLabelId.before().isAtMultiline(JavaLikeElement.Whitespace)) {
      SemanticEditorPosition pos = maybeLabelId.copy();
      // Moves before the unmatched opening brace that encloses the label. If none exists the
      // position reaches the start and no context is reported.
      pos.moveBeforeParentheses(JavaLikeElement.BlockOpeningBrace, JavaLikeElement.BlockClosingBrace);
      if (!pos.isAtEnd()) {
        return Pair.create(maybeLabelId, OCTypedHandlerDelegate.getContextTypeFromPosition(createEditorIteratorAtPosition(pos)));
      }
    }
    return Pair.create(null, null);
  }

  @NotNull
  private static HighlighterIterator createEditorIteratorAtPosition(@NotNull SemanticEditorPosition pos) {
    // Builds a plain iterator on the editor highlighter at the token's start; unlike
    // getIteratorAtPosition it does not skip directive lines.
    return pos.getEditor().getHighlighter().createIterator(pos.getStartOffset());
  }

  @Nullable
  private static OCLanguageKind getLanguageKind(@NotNull SemanticEditorPosition pos) {
    EditorEx editor = pos.getEditor();
    if (editor.getProject() != null && editor.getVirtualFile() != null) {
      PsiFile file = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
      if (file instanceof OCFile) {
        return OCLanguageKindCalculator.calculateLanguageKind(null, editor.getVirtualFile(), editor.getProject(), false);
      }
    }
    return null;
  }

  @Override
  protected boolean isInsideForLikeConstruction(@NotNull SemanticEditorPosition finPos) {
    // Works on a copy because isAfterOnSameLine moves the position it is called on; a for or try
    // earlier on the line marks a for-like construct.
    return finPos.copy().isAfterOnSameLine(JavaLikeElement.ForKeyword, JavaLikeElement.TryKeyword);
  }

  @NotNull
  @Override
  protected HighlighterIterator getIteratorAtPosition(@NotNull final EditorEx editor, int offset) {
    return new HighlighterIteratorWrapper(editor.getHighlighter().createIterator(offset)) {
      @Override
      public void advance() {
        // After the normal step, each directive line met is crossed: the inner loop runs to the
        // token that contains the line's newline, and one more step moves past it. The outer loop
        // repeats for directive lines that follow one another.
        super.advance();
        final CharSequence sequence = getDocument().getCharsSequence();
        while (isInDirective()) {
          while (atTheSameLine(sequence)) {
            super.advance();
          }
          super.advance();
        }
      }

      @Override
      public void retreat() {
        // Mirrors advance backwards: the iterator stops on the newline-bearing token before the
        // directive line and then steps once more onto the code before it.
        super.retreat();
        final CharSequence sequence = getDocument().getCharsSequence();
        while (isInDirective()) {
          while (atTheSameLine(sequence)) {
            super.retreat();
          }
          super.retreat();
        }
      }

      boolean atTheSameLine(final CharSequence sequence) {
        // True while the current token lies on one line, meaning it contains no newline; at the
        // end it is false, so both loops above stop there.
        return !atEnd() && !StringUtil.contains(sequence, getStart(), getEnd(), '\n');
      }

      boolean isInDirective() {
        // A token is inside a directive if it is a directive token itself, or if the first
        // non-whitespace token of its line is one. The second check needs a separate unwrapped
        // iterator so that this test does not call itself through advance.
        if (atEnd()) return false;
        if (FORMAT_DIRECTIVES.contains(getTokenType())) return true;
        Document document = getDocument();
        int offset = document.getLineStartOffset(document.getLineNumber(getStart()));
        if (offset < 0) return false;
        HighlighterIterator iterator = editor.getHighlighter().createIterator(offset);
        while (!iterator.atEnd() && WHITESPACES.contains(iterator.getTokenType())) iterator.advance();
        return FORMAT_DIRECTIVES.contains(iterator.getTokenType());
      }
    };
  }

  @Override
  protected boolean isIndentProvider(@NotNull SemanticEditorPosition position, boolean ignoreLabels) {
    // A position whose following token is a colon is not used as an indent source when it is an
    // access keyword; unless ignoreLabels is set, an identifier (a label) is excluded as well.
    // Lines such as public: or done: therefore never set the indent of the code after them.
    return
      !position.afterOptionalMix(JavaLikeElement.Whitespace, JavaLikeElement.BlockComment).after().isAt(JavaLikeElement.Colon)
      || (ignoreLabels ? !position.isAt(OCSElement.PublicLike) :
          !position.isAtAnyOf(OCSElement.PublicLike, OCSElement.Identifier));
  }

  @Nullable
  @Override
  protected IndentCalculator getIndent(@NotNull Project project, @NotNull Editor editor, @Nullable Language language, int offset) {
    // Rules are tried in order, and the first match returns. Visibility keywords come first, then
    // the base class, then the rules for a fresh line or for a caret inside a line. The final
    // fallback runs last.
    SemanticEditorPosition pos = getPosition(editor, offset);
    CodeStyleSettings styleSettings = CodeStyle.getSettings(editor);
    OCCodeStyleSettings customSettings = styleSettings.getCustomSettings(OCCodeStyleSettings.class);
    Document document = editor.getDocument();
    // True when the caret sits in whitespace that spans a line break, that is, when a new or blank
    // line is being indented.
    boolean inNewLineSpace = pos.matchesRule(LINE_STARTER);

    SemanticEditorPosition firstTokenAtNewLine = pos.after().afterOptionalMix(JavaLikeElement.LineComment, JavaLikeElement.BlockComment, JavaLikeElement.Whitespace);

    if (inNewLineSpace) {
      SemanticEditorPosition secondToken = firstTokenAtNewLine.after().afterOptionalMix(JavaLikeElement.LineComment, JavaLikeElement.BlockComment, JavaLikeElement.Whitespace);

      // The new line begins with @ plus an access keyword, or with an access keyword followed by a
      // colon. Such lines get INDENT_VISIBILITY_KEYWORDS spaces from the block start.
      if (firstTokenAtNewLine.isAt(OCSElement.At) && secondToken.isAt(OCSElement.PublicLike) ||
          firstTokenAtNewLine.isAt(OCSElement.PublicLike) && secondToken.isAt(JavaLikeElement.Colon)) {
        // offset + 1 lies on the following line when offset is at the line break, so the keyword
        // must be on the very next line and not after further blank lines.
        if (document.getLineNumber(offset + 1) == document.getLineNumber(firstTokenAtNewLine.getStartOffset())) {
          return createInBlockSpaceIndentCalculator(project, editor, customSettings.INDENT_VISIBILITY_KEYWORDS);
        }
      }
    }

    // The base class rules take priority over everything below.
    IndentCalculator indent = super.getIndent(project, editor, language, offset);
    if (indent != null) return indent;

    IndentCalculatorFactory myFactory = new IndentCalculatorFactory(project, editor);
    CommonCodeStyleSettings commonSettings = styleSettings.getCommonSettings(language);
    CommonCodeStyleSettings.IndentOptions options = commonSettings.getIndentOptions();

    if (inNewLineSpace) {

      // pos.before() is a copy, so getLastAnchorTokenInPrevLine can move it freely.
      SemanticEditorPosition lastTokenInLine = getLastAnchorTokenInPrevLine(pos.before());

      if (lastTokenInLine.isAt(JavaLikeElement.BlockComment)) {
        // When the previous line ends in a block comment, the base line is the line where that
        // comment starts.
        return myFactory.createIndentCalculator(Type.NONE, position -> lastTokenInLine.getStartOffset());
      }
      if (lastTokenInLine.isAtEnd() || lastTokenInLine.isAt(JavaLikeElement.LineComment)) {
        return myFactory.createIndentCalculator(Type.NONE, LINE_BEFORE);
      }
      // After ; or }, the indent is computed again at the start of the statement that just ended.
      // For example, after int x =, a continuation line, and 5; the new line lines up with int,
      // not with the continuation line.
      if (lastTokenInLine.isAtAnyOf(JavaLikeElement.Semicolon, JavaLikeElement.BlockClosingBrace)) {
        return getIndent(project, editor, language, getBlockStatementStartOffset(lastTokenInLine));
      }
      // When the previous line ends in a string literal and the new line starts with an optional @
      // and another literal, the new literal lines up under the previous one.
      if (lastTokenInLine.isAt(STRING_LITERAL) && pos.after().afterOptional(OCSElement.At).isAt(STRING_LITERAL)) {
        return getAlignWithPrevLiteralIndent(project, editor, document, lastTokenInLine);
      }

      Pair<SemanticEditorPosition, ContextType> context = getColonAfterLabelCaseDefaultPublicContext(lastTokenInLine);
      // A block comment earlier on the same line makes the label context not count.
      if (context.first != null && !context.first.copy().isAfterOnSameLine(JavaLikeElement.BlockComment)) {
        // The previous line was public: or a similar keyword, so the member after it gets the
        // class-members indent.
        if (context.first.getCurrElement() == OCSElement.PublicLike) {
          return createInBlockSpaceIndentCalculator(project, editor, customSettings.INDENT_CLASS_MEMBERS);
        }
        if (context.first.getCurrElement() == OCSElement.Identifier && options != null) {
          SemanticEditorPosition.SyntaxElement element = getColonOrSwitchInNonBlockSwitchOnLineBefore(context.first);
          if (element != null) {
            return myFactory.createIndentCalculator(Type.NORMAL, LINE_BEFORE);
          }
          // This is a label inside a block. With INDENT_SIZE 4 and a switch body where
          // INDENT_CASE_FROM_SWITCH is set, the result is 4 + 4 = 8 spaces from the block
          // statement start; without those, 4.
          return createInBlockSpaceIndentCalculator(project, editor, options.INDENT_SIZE +
                                                                     (context.second == ContextType.SwitchStatement &&
                                                                      commonSettings.INDENT_CASE_FROM_SWITCH ? options.INDENT_SIZE : 0));
        }
      }

      // The previous line ends with an opening brace, so the block's own indent rules apply,
      // measured from the deepest statement start.
      if (lastTokenInLine.isAt(JavaLikeElement.BlockOpeningBrace)) {
        return myFactory.createIndentCalculator(getIndentInBlock(project, language, lastTokenInLine),
                                                this::getDeepBlockStatementStartOffset);
      }
      // A struct, class, enum or union keyword earlier on the line, without typedef, gets
      // continuation indent, for example after struct Foo followed by Enter.
      if (lastTokenInLine.copy().isAfterOnSameLine(OCSElement.StructLike) &&
          !lastTokenInLine.copy().isAfterOnSameLine(OCSElement.Typedef)) {
        return myFactory.createIndentCalculator(Type.CONTINUATION, LINE_BEFORE);
      }

      SemanticEditorPosition testEqAnchor = lastTokenInLine;
      SemanticEditorPosition maybeLeft = lastTokenInLine.copy();
      // Searches back within the line only, because the predicate stops at whitespace that spans a
      // newline. For int a[] = {1, the search reaches { and testEqAnchor becomes the = before it.
      maybeLeft.moveToLeftParenthesisBackwardsSkippingNestedWithPredicate(JavaLikeElement.ArrayOpeningBracket,JavaLikeElement.ArrayClosingBracket,(self)->self.isAtMultiline());
      if (maybeLeft.isAt(JavaLikeElement.ArrayOpeningBracket)) {
        testEqAnchor = maybeLeft.before().beforeOptionalMix(JavaLikeElement.BlockComment, OCSElement.At);
      }
      else {
        maybeLeft = lastTokenInLine.copy();
        maybeLeft.moveToLeftParenthesisBackwardsSkippingNestedWithPredicate(JavaLikeElement.BlockOpeningBrace,JavaLikeElement.BlockClosingBrace,(self)->self.isAtMultiline());
        if (maybeLeft.isAt(JavaLikeElement.BlockOpeningBrace)) {
          testEqAnchor = maybeLeft.before().beforeOptionalMix(JavaLikeElement.BlockComment, OCSElement.At);
        }
      }

      // The check passes only when an assignment operator is met before any ; or , on that line.
      // The code then aligns with the first element after the bracket if alignment is enabled and
      // something follows the bracket; otherwise it uses continuation indent.
      if (isEqLikeOnLineBefore(testEqAnchor)) {
        if (isAlignCollectionStarter(commonSettings, maybeLeft)) {
          IndentCalculator it = getAlignIndentCalculator(project, editor, document, maybeLeft);
          if (it != null) return it;
        }
        return myFactory.createIndentCalculator(Type.CONTINUATION, LINE_BEFORE);
      }
      else if (isTemplateLikeOnLineBefore(lastTokenInLine)) {
        // This is the first token after the previous line, which is the first token of the new
        // line; a new line that starts with template gets no extra indent.
        SemanticEditorPosition after = lastTokenInLine.after().afterOptional(JavaLikeElement.Whitespace);
        if (after.isAt(OCSElement.TemplateLike)) {
          return myFactory.createIndentCalculator(Type.NONE, LINE_BEFORE);
        }
        // A template line that does not end with > or >> still has an open header, so the next
        // line is a continuation.
        if (!lastTokenInLine.isAt(OCTokenTypes.GT) && !lastTokenInLine.isAt(OCTokenTypes.GTGT)) {
          return myFactory.createIndentCalculator(Type.CONTINUATION, LINE_BEFORE);
        }
        if (after.isAt(OCSElement.StructLike)) {
          return myFactory.createIndentCalculator(
            customSettings.TEMPLATE_DECLARATION_STRUCT_BODY_INDENT ? Type.NORMAL : Type.NONE, LINE_BEFORE);
        }
        if (isLikeFunctionDecl(after)) {
          return myFactory.createIndentCalculator(
            customSettings.TEMPLATE_DECLARATION_FUNCTION_BODY_INDENT ? Type.NORMAL : Type.NONE, LINE_BEFORE);
        }
        // When the body kind is unknown, it is indented only if both template body settings are
        // enabled.
        return myFactory.createIndentCalculator(customSettings.TEMPLATE_DECLARATION_STRUCT_BODY_INDENT &&
                                                customSettings.TEMPLATE_DECLARATION_FUNCTION_BODY_INDENT ? Type.NORMAL : Type.NONE,
                                                LINE_BEFORE);
      }

      // A comma at the end of the previous line or the start of the new one continues a list. It
      // aligns or uses continuation indent inside an open bracket on the line; otherwise the line
      // keeps the previous indent.
      if (lastTokenInLine.isAt(JavaLikeElement.Comma) || firstTokenAtNewLine.isAt(JavaLikeElement.Comma)) {
        maybeLeft = findLeftBracketInLine(lastTokenInLine);
        if (maybeLeft.isAtAnyOf(LEFTS)) {
          if (isAlignCollectionStarter(commonSettings, maybeLeft)) {
            IndentCalculator it = getAlignIndentCalculator(project, editor, document, maybeLeft);
            if (it != null) return it;
          }
          return myFactory.createIndentCalculator(Type.CONTINUATION, LINE_BEFORE);
        }
        else {
          return myFactory.createIndentCalculator(Type.NONE, LINE_BEFORE);
        }
      }
    }
    else {

      // Caret inside a line: a string literal that starts its line right after a line ending with
      // a literal is aligned with that literal.
      SemanticEditorPosition maybeLineStarter = getLineStarterBeforeFirstStringOnLine(pos);
      if (maybeLineStarter != null) {
        return getAlignWithPrevLiteralIndent(project, editor, document, maybeLineStarter.before());
      }

      Pair<SemanticEditorPosition, ContextType> context = getColonAfterLabelCaseDefaultPublicContext(pos.copy());
      if (context.first != null && !context.first.copy().isAfterOnSameLine(JavaLikeElement.BlockComment)) {
        if (context.first.getCurrElement() == OCSElement.PublicLike) {
          return createInBlockSpaceIndentCalculator(project, editor, customSettings.INDENT_VISIBILITY_KEYWORDS);
        }
        if (options != null) {
          // Searches back on the label's own line before the label for a colon or switch. When one
          // is found, the base becomes the last non-blank line before it.
          SemanticEditorPosition.SyntaxElement element = getColonOrSwitchInNonBlockSwitchOnLineBefore(context.first.before());
          if (element != null) {
            return new IndentCalculator(project, editor, STRONG_LINE_BEFORE,
                                        getDefaultIndentFromType(commonSettings.INDENT_CASE_FROM_SWITCH &&
                                                                 element == OCSElement.Switch ? Type.NORMAL : Type.NONE));
          }
          if (isSwitchContext(context)) {
            // Case and default labels, and labels inside a switch, sit one INDENT_SIZE in from the
            // block, or flush with it when INDENT_CASE_FROM_SWITCH is off.
            return createInBlockSpaceIndentCalculator(project, editor, commonSettings.INDENT_CASE_FROM_SWITCH ? options.INDENT_SIZE : 0);
          }
          // Other labels use LABEL_INDENT_SIZE: either as an absolute column, or added to
          // INDENT_SIZE from the block start. For example, 4 + 2 gives 6 spaces.
          return options.LABEL_INDENT_ABSOLUTE ?
                 createAbsoluteSpaceIndentCalculator(project, editor, options.LABEL_INDENT_SIZE) :
                 createInBlockSpaceIndentCalculator(project, editor, options.INDENT_SIZE +
                                                                     options.LABEL_INDENT_SIZE);
        }
      }

    }

    // Leave the indent to the formatter when it may be used, otherwise keep the indent of the line before.
    return canUseFormatterForIndentProcessing(getLanguageKind(pos)) ? null : myFactory.createIndentCalculator(Type.NONE, LINE_BEFORE);
  }

  private static boolean isAlignCollectionStarter(@NotNull CommonCodeStyleSettings commonSettings,
                                                  @NotNull SemanticEditorPosition maybeLeft) {
    // Alignment is used only for { or [ and only when ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION
    // is enabled.
    return maybeLeft.isAtAnyOf(JavaLikeElement.BlockOpeningBrace, JavaLikeElement.ArrayOpeningBracket) &&
           commonSettings.ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION;
  }

  @Nullable
  private IndentCalculator getAlignIndentCalculator(@NotNull Project project,
                                                    @NotNull Editor editor,
                                                    @NotNull Document document,
                                                    @NotNull SemanticEditorPosition anyLeftBracket) {
    // Finds the first code token after the bracket on the bracket's line and returns its column as
    // an absolute indent. For example, with { at column 10 in int a[] = {1, the 1 sits at column
    // 11, so the result is 11 spaces. When the bracket is the last code on its line, the result is
    // null and callers fall back to continuation indent.
    HighlighterIterator it = createEditorIteratorAtPosition(anyLeftBracket.after());
    skipWhiteSpacesInLine(it, anyLeftBracket.getChars(), true);
    if (!it.atEnd() && !WHITE_SPACE_OR_COMMENT_BIT_SET.contains(it.getTokenType())) {
      return createAbsoluteSpaceIndentCalculator(project, editor, getOffsetInLine(document, it.getStart()));
    }
    return null;
  }

  @NotNull
  private static SemanticEditorPosition findLeftBracketInLine(@NotNull SemanticEditorPosition inSeqPos) {
    // Searches back on the current line, jumping over balanced bracket pairs, until it reaches an
    // unmatched opening bracket or the line start; callers test the result with isAtAnyOf(LEFTS).
    SemanticEditorPosition copy = inSeqPos.copy();
    moveToLeftInBlockParenthesisBackwardsSkippingNestedWithPredicate(copy,
                                                                     self -> self.isAtAnyOf(LEFTS) || self.isAtMultiline());
    return copy;
  }

  @NotNull
  private static SemanticEditorPosition getLastAnchorTokenInPrevLine(@NotNull SemanticEditorPosition positionBeforeNewLine) {
    // Moves back over comments and whitespace that stay on one line. For x = 1; // c this skips
    // the comment and lands on ;. A line that holds only a comment stops at the line-break
    // whitespace, and after() returns the comment itself.
    while (!positionBeforeNewLine.isAtEnd()
           && !positionBeforeNewLine.isAtMultiline()
           && positionBeforeNewLine.isAtAnyOf(JavaLikeElement.LineComment, JavaLikeElement.BlockComment, JavaLikeElement.Whitespace)) {
      positionBeforeNewLine.moveBefore();
    }
    return positionBeforeNewLine.isAt(JavaLikeElement.Whitespace) ? positionBeforeNewLine.after() : positionBeforeNewLine;
  }

  @Override
  protected int getBlockStatementStartOffset(@NotNull SemanticEditorPosition position) {
    if (position.isAtEnd()) return 0;
    SemanticEditorPosition originalPos=position.copy();
    int originalStatementOffset = super.getBlockStatementStartOffset(position);
    CodeStyleSettings styleSettings = CodeStyle.getSettings(position.getEditor());
    CommonCodeStyleSettings commonSettings = styleSettings.getCommonSettings(OCLanguage.getInstance());
    OCCodeStyleSettings customSettings = styleSettings.getCustomSettings(OCCodeStyleSettings.class);

    // The anchor is the first real token at the base offset, with directive tokens, comments and
    // whitespace skipped.
    SemanticEditorPosition
      originalBlockAnchor = getPosition(position.getEditor(), originalStatementOffset).afterOptionalMix(OCSElement.DirectiveLike,
                                                                                                        JavaLikeElement.LineComment,
                                                                                                        JavaLikeElement.BlockComment,
                                                                                                        JavaLikeElement.Whitespace);
    // Adjusts only when the anchor exists, something comes before it, and it differs from the
    // position being asked about.
    if (!originalBlockAnchor.isAtEnd() && !originalBlockAnchor.before().isAtEnd()) {
      if (originalPos.getStartOffset()!=originalBlockAnchor.getStartOffset()) {
        if (originalBlockAnchor.isAt(OCSElement.TemplateLike)) {
          SemanticEditorPosition ipos = originalPos.copy();

          // Looks back for the unmatched opening brace that the position lies in, without going
          // past the template anchor.
          ipos.moveToLeftParenthesisBackwardsSkippingNestedWithPredicate(JavaLikeElement.BlockOpeningBrace, JavaLikeElement.BlockClosingBrace, (pos)->pos.getStartOffset()<=originalBlockAnchor.getStartOffset());

          SemanticEditorPosition
            kpos =
            ipos.isAt(JavaLikeElement.BlockOpeningBrace) ? ipos.before().beforeOptionalMix(JavaLikeElement.LineComment,
                                                                                           JavaLikeElement.BlockComment,
                                                                                           JavaLikeElement.Whitespace) : originalPos.copy();

          SemanticEditorPosition spos = kpos.copy();

          // Looks for an unmatched ( after the template anchor; finding one means the declaration
          // is function-like.
          kpos.moveToLeftParenthesisBackwardsSkippingNestedWithPredicate(JavaLikeElement.LeftParenthesis, JavaLikeElement.RightParenthesis, (pos)->pos.getStartOffset()<=originalBlockAnchor.getStartOffset() || pos.after().isAt(JavaLikeElement.LeftParenthesis));

          if (kpos.after().isAt(JavaLikeElement.LeftParenthesis)) {
            // Function-like case: walks back to the first token that begins a line and still lies
            // after the anchor, and returns its offset.
            while (!kpos.isAtEnd() && kpos.getStartOffset() > originalBlockAnchor.getStartOffset()) {
              if (kpos.before().matchesRule(LINE_STARTER)) {
                return kpos.getStartOffset();
              }
              kpos.moveBefore();
            }
          } else {

            // For template<class T> followed by struct S {, the walk goes back from S to struct.
            // The whitespace before struct spans a newline, so struct's offset is returned.
            boolean beforeStruct = false;
            while (!spos.isAtEnd() && spos.getStartOffset() > originalBlockAnchor.getStartOffset()) {
              if (spos.isAt(OCSElement.StructLike)) {
                beforeStruct=true;
              }
              if (spos.before().matchesRule(LINE_STARTER) && beforeStruct) {
                return spos.getStartOffset();
              }
              spos.moveBefore();
            }
          }
        } else

        if (originalBlockAnchor.isAt(JavaLikeElement.BlockOpeningBrace)) {
          // Brace-on-its-own-line case: this is the header token just before the brace, such as
          // the ) of an if condition.
          SemanticEditorPosition before = originalBlockAnchor.before().beforeOptionalMix(OCSElement.DirectiveLike,
                                                                                         JavaLikeElement.LineComment,
                                                                                         JavaLikeElement.BlockComment,
                                                                                         JavaLikeElement.Whitespace);

          if (!before.isAtEnd() && !before.isAtAnyOf(JavaLikeElement.Semicolon, JavaLikeElement.BlockOpeningBrace, JavaLikeElement.BlockClosingBrace) && before.getStartOffset() < position.getStartOffset()) {
            SemanticEditorPosition move = before.copy();
            // When a comment or whitespace follows the header token, the recursive search starts
            // from that token instead of the header's last token.
            if (move.after().isAtAnyOf(JavaLikeElement.LineComment, JavaLikeElement.BlockComment, JavaLikeElement.Whitespace)) {
              move.moveAfter();
            }
            // Recursion finds where the header statement starts, and the brace style of that
            // header decides between the two offsets.
            int offset = getBlockStatementStartOffset(move);

            SemanticEditorPosition blockAnchor = getPosition(position.getEditor(), offset).afterOptionalMix(OCSElement.DirectiveLike,
                                                                                                            JavaLikeElement.LineComment,
                                                                                                            JavaLikeElement.BlockComment,
                                                                                                            JavaLikeElement.Whitespace);

            int nextLineStyleAfterBrace;
            if (blockAnchor.isAtEnd()) {
              // With no header anchor, the value 4 applies, so the brace line's own offset is
              // kept.
              nextLineStyleAfterBrace = 4;
            } else if (blockAnchor.isAt(OCSElement.StructLike)) {
              nextLineStyleAfterBrace = commonSettings.CLASS_BRACE_STYLE;
            } else if (blockAnchor.isAt(OCTokenTypes.NAMESPACE_CPP_KEYWORD)) {
              nextLineStyleAfterBrace = customSettings.NAMESPACE_BRACE_PLACEMENT;
            } else if (blockAnchor.isAtAnyOf(
              JavaLikeElement.IfKeyword,
              JavaLikeElement.ElseKeyword,
              JavaLikeElement.ForKeyword,
              JavaLikeElement.DoKeyword,
              JavaLikeElement.SwitchCase,
              JavaLikeElement.TryKeyword
            )) {
              nextLineStyleAfterBrace = commonSettings.BRACE_STYLE;
            } else {
              nextLineStyleAfterBrace = customSettings.FUNCTION_BRACE_PLACEMENT;
            }

            // A style value of 4 keeps the brace line's offset; any other value uses the header's
            // start offset.
            return nextLineStyleAfterBrace==4 ? originalStatementOffset : offset;
          }
        }
      }
    }
    return originalStatementOffset;
  }

  @NotNull
  private IndentCalculator getAlignWithPrevLiteralIndent(@NotNull Project project,
                                                       @NotNull Editor editor,
                                                       @NotNull Document document, @NotNull SemanticEditorPosition lastTokenInLine) {
    // An @ just before the literal becomes the anchor, so @"…" strings align on the @ rather than
    // the quote.
    SemanticEditorPosition maybeAt = lastTokenInLine.before().beforeOptionalMix(JavaLikeElement.LineComment,
                                                                          JavaLikeElement.BlockComment,
                                                                          JavaLikeElement.Whitespace);
    SemanticEditorPosition anchor = maybeAt.isAt(OCSElement.At) ? maybeAt : lastTokenInLine;
    // The lexer stops on the first token whose end is at least anchor + 1, which is the token
    // holding the anchor's first character; its start gives the column. The lexing starts at the
    // beginning of the document.
    Lexer lexer = getLexerAtOffset(anchor.getStartOffset() + 1, document.getCharsSequence());
    return createAbsoluteSpaceIndentCalculator(project, editor, getOffsetInLine(document, lexer.getTokenStart()));
  }

  /**
   * Returns the previous value so a caller can restore it afterwards.
   */
  public static boolean setCanUseFormatterForIndent(boolean suggest) {
    boolean oldValue = ourCanUseFormatterForIndent;
    ourCanUseFormatterForIndent = suggest;
    return oldValue;
  }

  private static boolean canUseFormatterForIndentProcessing(@Nullable OCLanguageKind kind) {
    // An unknown kind or Objective-C depends only on the objc registry key; any other kind needs
    // both the shared flag and the cpp key to allow the formatter.
    if (kind == null || kind.isObjC()) {
      return !Registry.is("cidr.indent.lexer.only.objc");
    }
    return ourCanUseFormatterForIndent && !Registry.is("cidr.indent.lexer.only.cpp");
  }

  private static int getOffsetInLine(@NotNull Document document, int start) {
    // Converts a document offset to a column: a line starting at 100 with start 108 gives 8.
    return start - document.getLineStartOffset(document.getLineNumber(start));
  }

  private static boolean isLikeFunctionDecl(@NotNull SemanticEditorPosition maybeFuncStart) {
    // Scans the tokens on the rest of the current line: a ( seen before any ; or ) means a
    // function declaration. For example, void f(int); returns true and int x; returns false.
    if (maybeFuncStart.isAtEnd()) return false;
    CharSequence chars = maybeFuncStart.getChars();
    HighlighterIterator position = createEditorIteratorAtPosition(maybeFuncStart);
    while (!position.atEnd() && !containsNewLine(chars, position.getStart(), position.getEnd())) {
      IElementType type = position.getTokenType();
      if (type == OCTokenTypes.SEMICOLON || type == OCTokenTypes.RPAR) {
        return false;
      }
      else if (type == OCTokenTypes.LPAR) {
        return true;
      }
      position.advance();
    }
    return false;
  }

  @Nullable
  private static SemanticEditorPosition.SyntaxElement getColonOrSwitchInNonBlockSwitchOnLineBefore(@NotNull SemanticEditorPosition pos) {
    return getElementsOnLineBefore(pos, JavaLikeElement.Colon, OCSElement.Switch);
  }

  private static boolean isEqLikeOnLineBefore(@NotNull SemanticEditorPosition pos) {
    // Only true when an assignment is met before any ; or , on the line. For example, from c in a
    // = b, c the comma is met first, so the result is false.
    return getElementsOnLineBefore(pos, OCSElement.EqualLike, JavaLikeElement.Semicolon, JavaLikeElement.Comma) ==
           OCSElement.EqualLike;
  }

  private static boolean isTemplateLikeOnLineBefore(@NotNull SemanticEditorPosition pos) {
    // True only when template is met before any ; on the line.
    return getElementsOnLineBefore(pos, OCSElement.TemplateLike, JavaLikeElement.Semicolon) ==
           OCSElement.TemplateLike;
  }

  @Nullable
  private static SemanticEditorPosition.SyntaxElement getElementsOnLineBefore(@NotNull SemanticEditorPosition pos,
                                                                              @NotNull SemanticEditorPosition.SyntaxElement... syntaxElements) {
    SemanticEditorPosition position = pos.beforeOptionalMix(JavaLikeElement.Whitespace);
    moveToLeftInBlockParenthesisBackwardsSkippingNestedWithPredicate(position,
                                                                     self -> self.isAtAnyOf(syntaxElements) || self.isAtMultiline());
    return position.isAtAnyOf(syntaxElements) ? position.getCurrElement() : null;
  }

  private static void moveToLeftInBlockParenthesisBackwardsSkippingNestedWithPredicate(@NotNull SemanticEditorPosition pos,
                                                                                       @NotNull Predicate<SemanticEditorPosition> terminationCondition) {
    // The loop ends at the document start, when the predicate matches, or on an unmatched {. The
    // predicate is tested first, so a predicate that accepts { stops on it too. A closing bracket
    // from RIGHTS jumps before its matching opener by index, so nested pairs are never looked
    // inside.
    whileLoop:
    while (!pos.isAtEnd() && !terminationCondition.test(pos)) {
      for (int i = 0; i < LEFTS.length; i++) {
        if (pos.isAt(RIGHTS[i])) {
          pos.moveBeforeParentheses(LEFTS[i], RIGHTS[i]);
          continue whileLoop;
        }
      }
      if (pos.isAt(JavaLikeElement.BlockOpeningBrace)) break;
      pos.moveBefore();
    }
  }

  @NotNull
  private IndentCalculator createInBlockSpaceIndentCalculator(@NotNull Project project, @NotNull Editor editor, int spaces) {
    return
      new IndentCalculator(project, editor, this::getDeepBlockStatementStartOffset,
                            Indent.getIndent(Indent.Type.SPACES, spaces, false, false));
  }

  @NotNull
  private IndentCalculator createAbsoluteSpaceIndentCalculator(@NotNull Project project, @NotNull Editor editor, int spaces) {
    return new IndentCalculator(project, editor, this::getDeepBlockStatementStartOffset,
                                Indent.getIndent(Indent.Type.SPACES, spaces, false, false)) {
      @NotNull
      @Override
      protected String getBaseIndent(@NotNull SemanticEditorPosition currPosition) {
        return "";
      }
    };
  }

  private static final IndentCalculator.BaseLineOffsetCalculator STRONG_LINE_BEFORE = new IndentCalculator.BaseLineOffsetCalculator() {
    @Override
    public int getOffsetInBaseIndentLine(@NotNull SemanticEditorPosition currPosition) {
      DocumentEx document = currPosition.getEditor().getDocument();
      int lineNo = document.getLineNumber(currPosition.getStartOffset());
      return CharArrayUtil.shiftBackward(currPosition.getChars(), document.getLineEndOffset(lineNo == 0 ? 0 : lineNo - 1), " \t\n\r");
    }
  };

  @NotNull
  public static Lexer getLexerAtOffset(int offset, CharSequence text) {
    Lexer lexer = OCLexerWithDirectives.createDefault();
    lexer.start(text);
    while (lexer.getTokenEnd() < offset) {
      lexer.advance();
    }
    return lexer;
  }

  /**
   * LEFTS and RIGHTS are parallel: the same index pairs an opening and a closing bracket of one
   * kind.
   */
  private static final SemanticEditorPosition.SyntaxElement[] LEFTS = new SemanticEditorPosition.SyntaxElement[]{
    JavaLikeElement.BlockOpeningBrace,
    JavaLikeElement.ArrayOpeningBracket,
    JavaLikeElement.LeftParenthesis
  };

  private static final SemanticEditorPosition.SyntaxElement[] RIGHTS = new SemanticEditorPosition.SyntaxElement[]{
    JavaLikeElement.BlockClosingBrace,
    JavaLikeElement.ArrayClosingBracket,
    JavaLikeElement.RightParenthesis
  };

  @Nullable
  public static SemanticEditorPosition getLineStarterBeforeFirstStringOnLine(@NotNull SemanticEditorPosition pos) {
    SemanticEditorPosition maybeLineStarter = pos.before().beforeOptional(OCSElement.At);
    return pos.isAt(STRING_LITERAL) && maybeLineStarter.matchesRule(LINE_STARTER) &&
           maybeLineStarter.before().isAt(STRING_LITERAL)
           ? maybeLineStarter
           : null;
  }

  @Override
  public int getJoinedLinesSpacing(@NotNull Project project, @NotNull Editor editor, Language language, int offset) {
    // Returns -1 when getIndent's final fallback would leave the indent to the formatter, and 0
    // otherwise.
    return canUseFormatterForIndentProcessing(getLanguageKind(getPosition(editor, offset))) ? -1 : 0;
  }
}
