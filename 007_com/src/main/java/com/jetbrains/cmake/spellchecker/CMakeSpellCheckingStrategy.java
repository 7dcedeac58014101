/*
 * Spell-checks CMake identifiers, literals and comments, but accepts words built from known
 * technical prefixes or led by a single-letter command-line switch. getTokenizer gives matching
 * elements a tokenizer that is created once per project and uses PlainTextSplitterWithPrefixes.
 * Its split wraps the downstream consumer, so each range the text splitter finds is checked again
 * against the project's spell checker before it is passed on. The wrapper first strips a switch
 * letter that follows a dash, then strips known prefixes over and over, and reports only the
 * misspelled tail that remains.
 */
package com.jetbrains.cmake.spellchecker;

import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyKey;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.spellchecker.SpellCheckerManager;
import com.intellij.spellchecker.inspections.PlainTextSplitter;
import com.intellij.spellchecker.inspections.Splitter;
import com.intellij.spellchecker.inspections.TextSplitter;
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy;
import com.intellij.spellchecker.tokenizer.Tokenizer;
import com.intellij.spellchecker.tokenizer.TokenizerBase;
import com.intellij.util.Consumer;
import com.jetbrains.cmake.psi.CMakeTokenTypes;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CMakeSpellCheckingStrategy extends SpellcheckingStrategy {
  /**
   * Only elements whose AST node has one of these token types are checked as code text, whatever
   * their PSI class.
   */
  private static final TokenSet PLAIN_ID_HOLDERS = TokenSet.create(CMakeTokenTypes.ID, CMakeTokenTypes.LITERAL);

  /**
   * Built on the first request for each project and then reused under this key, so every element
   * of a project shares one splitter and one speller.
   */
  private static final NotNullLazyKey<TokenizerBase<PsiElement>, Project> PREFIX_TOKENIZER =
    NotNullLazyKey.createLazyKey("PREFIX_TOKENIZER", project -> new TokenizerBase<>(new PlainTextSplitterWithPrefixes(project)));

  @NotNull
  @Override
  public Tokenizer getTokenizer(@NotNull PsiElement element) {
    final ASTNode node = element.getNode();
    if (node != null && PLAIN_ID_HOLDERS.contains(node.getElementType())) {
      return PREFIX_TOKENIZER.getValue(element.getProject());
    }

    // Suppression comments get no checking, so the inspection IDs written in them are not flagged
    // as typos.
    if (element instanceof PsiComment) {
      return SuppressionUtil.isSuppressionComment(element)
             ? EMPTY_TOKENIZER
             : PREFIX_TOKENIZER.getValue(element.getProject());
    }

    return EMPTY_TOKENIZER;
  }

  /**
   * Lowercasing lets the words match the all-lowercase prefix list whatever their case in the
   * source.
   */
  private static String getWord(@NotNull String text, int start, int end) {
    return StringUtil.toLowerCase(text.substring(start, end));
  }

  static class PlainTextSplitterWithPrefixes extends PlainTextSplitter {

    /**
     * Scanned in array order, and the scan starts over after each strip, so stacked prefixes in
     * any order are removed.
     */
    @NonNls private static final String[] KNOWN_WORD_PREFIXES =
      {"asm", "bin", "bit", "boost", "build", "code", "cpp", "cxx", "doc",
       "debug", "dbg", "dll", "exe", "gnu", "gcc", "help", "jit", "lib",
       "link", "llvm", "ms", "native", "non", "ocaml", "obj", "pkg", "python",
       "release", "rel", "root", "src", "xc"};

    // Letters of single-character command line switches such as "-lfoo" or "-DBAR"
    @NonNls private static final String KNOWN_SINGLE_CHAR_SWITCHER_PREFIXES = "bigfrtlmXWD";

    /**
     * Used in place of the parent's default pattern by getTextSplitter below: it matches either an
     * ampersand-to-semicolon run or a letter run that may start with 0x and digits and may hold
     * one apostrophe.
     */
    private static final Pattern EXTENDED_WORD_AND_HASH_NOT_SPECIAL = Pattern.compile("(&[^;]+;)|((0x[0-9]*)?\\p{L}+'?\\p{L}[_\\p{L}]*)");
    private final SpellCheckerManager mySpeller;

    private static final Splitter HASH_NOT_SPECIAL_TEXT_SPLITTER = new TextSplitter() {
      @NotNull
      @Contract(pure = true)
      @Override
      protected Pattern getExtendedWordAndSpecial() {
        return EXTENDED_WORD_AND_HASH_NOT_SPECIAL;
      }
    };

    PlainTextSplitterWithPrefixes(final Project project) {
      this.mySpeller = SpellCheckerManager.getInstance(project);
    }

    @Override
    public void split(@Nullable final String text, @NotNull final TextRange range, @NotNull final Consumer<TextRange> consumer) {
      // With null text there are no characters to inspect, so the consumer is passed through
      // unwrapped.
      super.split(text, range, text == null ? consumer : wrapConsumer(text, consumer));
    }

    @NotNull
    @Contract(pure = true)
    private Consumer<TextRange> wrapConsumer(@NotNull final String text, @NotNull final Consumer<TextRange> consumer) {
      return new Consumer<TextRange>() {
        @Override
        public void consume(TextRange range) {
          int start = range.getStartOffset();
          final int end = range.getEndOffset();

          // Speller lookups must not run on the event dispatch thread, and this assertion enforces
          // that.
          ApplicationManager.getApplication().assertIsNonDispatchThread();

          String word = getWord(text, start, end);
          if (!mySpeller.hasProblem(word)) {
            return;
          }

          // For example, in "-lpthread" after a space: the char before 'l' is '-', the char before
          // that is a separator, and 'l' is a switch letter, so start moves up by one and
          // "pthread" is checked instead.
          if (start > 0 && text.charAt(start - 1) == '-' &&
              (start - 2 < 0 || "\"' \t\n,".indexOf(text.charAt(start - 2)) >= 0) &&
              KNOWN_SINGLE_CHAR_SWITCHER_PREFIXES.indexOf(text.charAt(start)) >= 0) {
            start++;
            word = getWord(text, start, end);
            if (!mySpeller.hasProblem(word)) {
              return;
            }
          }

          // For example, "buildlib" strips "build" and leaves "lib". Either "lib" passes the
          // speller, or the rescan strips "lib" too, start reaches end, and the word is accepted.
          for (int i = 0; i < KNOWN_WORD_PREFIXES.length; i++) {
            final String prefix = KNOWN_WORD_PREFIXES[i];
            if (StringUtil.startsWith(word, prefix)) {
              start += prefix.length();
              // The word consisted entirely of prefixes, so it is accepted.
              if (start >= end) {
                return;
              }

              word = getWord(text, start, end);
              if (!mySpeller.hasProblem(word)) {
                return;
              }

              // Restart the prefix scan on the remaining word
              i = -1;
            }
          }

          // Only the part that is still unrecognized is reported, so for "libxyzq" just "xyzq" is
          // highlighted.
          consumer.consume(TextRange.create(start, end));
        }
      };
    }

    @NotNull
    @Override
    protected Splitter getTextSplitter() {
      return HASH_NOT_SPECIAL_TEXT_SPLITTER;
    }
  }
}
