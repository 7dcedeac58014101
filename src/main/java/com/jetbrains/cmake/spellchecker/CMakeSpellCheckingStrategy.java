/*
 * Spell-checks CMake identifiers, literals and comments, while letting through words that are only
 * misspelled because of a known prefix or a leading switch letter. getTokenizer gives ID and
 * LITERAL tokens, and comments that are not suppression comments, one shared tokenizer per
 * project; every other element gets the empty tokenizer. That tokenizer splits text with the word
 * pattern below. Each word range from the base splitter passes through a wrapped consumer that
 * asks SpellCheckerManager about the lowercased word. It then strips a single-letter switch after
 * '-' and known prefixes, and reports only what is still misspelled.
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
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CMakeSpellCheckingStrategy extends SpellcheckingStrategy {
  /**
   * Element types whose whole text is checked with the prefix-aware tokenizer.
   */
  private final static TokenSet PLAIN_ID_HOLDERS = TokenSet.create(CMakeTokenTypes.ID, CMakeTokenTypes.LITERAL);

  /**
   * The lazy key builds the tokenizer on the first getValue for a project and returns that same
   * instance for later calls on the project.
   */
  private static final NotNullLazyKey<TokenizerBase<PsiElement>, Project> PREFIX_TOKENIZER =
    NotNullLazyKey.create("PREFIX_TOKENIZER", project ->
          new TokenizerBase<>(new PlainTextSplitterWithPrefixes(project)));

  /**
   * Offsets index into the full text, not the word, so start and end can be moved inward and the
   * substring re-read.
   */
  private static String getWord(@NotNull String text, int start, int end) {
    return StringUtil.toLowerCase(text.substring(start, end));
  }

  /** Plain text splitter with prefixes */
  static class PlainTextSplitterWithPrefixes extends PlainTextSplitter {
    /** Prefixes that are cut off a misspelled word before checking the rest again. */
    private static final String[] KNOWN_WORD_PREFIXES = new String[] {
      "asm", // IT HAS #asm#_arm
      "bin",
      "bit",
      "boost",
      "build",
      "code",
      "cpp",
      "cxx",
      "doc",
      "debug",
      "dbg",
      "dll",
      "exe",
      "gnu", // IT HAS #gnutools
      "gcc",
      "help",
      "jit",
      "lib",
      "link",
      "llvm",
      "ms",
      "native",
      "non",
      "ocaml",
      "obj",
      "pkg",
      "python",
      "release",
      "rel", // IT HAS #release#_x64
      "root", // IT HAS #root#path
      "src", // IT HAS #src#_64_bit
      "xc", // IT HAS #xc#_stacktool
    };

    /**
     * Each character is a single-letter switch that may sit between '-' and a word, as in -b or
     * -D.
     */
    private static final String KNOWN_SINGLE_CHAR_SWITCHER_PREFIXES = "bigfrtlmXWD"; // -b=; -i=; -g=; -t=; ...

    private final SpellCheckerManager mySpeller;

    PlainTextSplitterWithPrefixes(Project project) {
      mySpeller = SpellCheckerManager.getInstance(project);
    }

    @Override public void split(@Nullable String text, @NotNull TextRange textRange, @NotNull Consumer<TextRange> consumer) {
      // Null text keeps the plain consumer, because the wrapper reads characters around each range
      // from the text.
      super.split(text, textRange, text == null ? consumer : wrapConsumer(text, consumer));
    }

    @NotNull @Contract(pure = true) private Consumer<TextRange> wrapConsumer(@NotNull String text, @NotNull Consumer<TextRange> consumer) {
      final Consumer<TextRange> inner = (wr) -> {
        int start = wr.getStartOffset();
        int end = wr.getEndOffset();

        // Asserts the check runs off the event dispatch thread before the speller is queried.
        assert !ApplicationManager.getApplication().isDispatchThread();
        String word = CMakeSpellCheckingStrategy.getWord(text, start, end);
        if (!mySpeller.hasProblem(word)) return; // OK - no problem detected

        // Check -big, -force etc. CMake keys
        if (start > 0 && text.charAt(start-1) == '-' &&
            (start-2 < 0 || "\"\' \t\n,".indexOf(text.charAt(start-2)) >= 0) &&
             KNOWN_SINGLE_CHAR_SWITCHER_PREFIXES.indexOf(text.charAt(start)) >= 0)
        {
          ++start;
          word = CMakeSpellCheckingStrategy.getWord(text, start, end);
          if (!mySpeller.hasProblem(word)) return; // -force
        }

        // Check known variable prefixes
        for (int i = 0; i < KNOWN_WORD_PREFIXES.length; ++i) {
          final String prefix = KNOWN_WORD_PREFIXES[i];

          if (!StringUtil.startsWith(word, prefix)) continue;
          // Moving start forward shrinks both the checked word and any range reported later; for
          // "rootpath" the check moves on to "path".
          start += prefix.length(); // Ex: #root#path
          // The word consisted entirely of prefixes, so it is accepted.
          if (start >= end) return;
          word = CMakeSpellCheckingStrategy.getWord(text, start, end);

          if (!mySpeller.hasProblem(word)) return; // OK - no problem detected

          // Continue to cut prefixes
          i = -1; continue; // IT HAS: #xc#_stacktool, #root#path#
        }

        // The remaining word is really a problem
        consumer.consume(TextRange.create(start, end));
      };

      return inner;
    }

    /**
     * A word is an entity such as "&amp;" or an optional "0x" plus digits followed by at least two
     * letters, with one optional apostrophe and then letters or underscores; the pattern has no
     * branch for '#'.
     */
    private final static Pattern EXTENDED_WORD_AND_HASH_NOT_SPECIAL = Pattern.compile("(&[^;]+;)|((0x[0-9]*)?\\p{L}+'?\\p{L}[_\\p{L}]*)");
    private final static Splitter HASH_NOT_SPECIAL_TEXT_SPLITTER = new TextSplitter() { // [_\p{L}] <=> (_|\p{L})
      @Override @NotNull @Contract(pure = true) protected Pattern getExtendedWordAndSpecial() { return EXTENDED_WORD_AND_HASH_NOT_SPECIAL; }
    };

    /**
     * Plugs the custom pattern into PlainTextSplitter's word splitting.
     */
    @Override @NotNull protected Splitter getTextSplitter() { return HASH_NOT_SPECIAL_TEXT_SPLITTER; }
  } // class PlainTextSplitterWithPrefixes

  @Override @NotNull public Tokenizer getTokenizer(@NotNull PsiElement element) {
    ASTNode node = element.getNode();
    if (node != null && PLAIN_ID_HOLDERS.contains(node.getElementType())) {
      return PREFIX_TOKENIZER.getValue(element.getProject());
    }

    if (element instanceof PsiComment) {
      // Suppression comments hold inspection names, so they get the empty tokenizer and none of
      // their words are flagged.
      if (SuppressionUtil.isSuppressionComment(element)) return EMPTY_TOKENIZER;
      return PREFIX_TOKENIZER.getValue(element.getProject());
    }

    return EMPTY_TOKENIZER;
  }
} // class CMakeSpellCheckingStrategy
