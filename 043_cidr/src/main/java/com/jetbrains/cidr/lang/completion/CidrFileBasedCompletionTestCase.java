/*
 * Runs completion checks written as inline assertions inside a test data file. checkCompletions
 * loads the file named after the test and passes its text to OCInlineAsserts.doAll, with this
 * object as the Assert callback. For each assertion, doAssert parses its flags with
 * readAssertionData, removes it from the text and places the caret. It then invokes completion and
 * compares the lookup strings with the expected words in one of three modes: exact, weak (the
 * expected words must appear in that order) or forbidden.
 */
package com.jetbrains.cidr.lang.completion;

import com.intellij.codeInsight.completion.CodeCompletionHandlerBase;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.OCInlineAsserts;
import com.jetbrains.cidr.lang.fixtures.OCCodeInsightTestCase;
import com.jetbrains.cidr.lang.psi.OCFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public abstract class CidrFileBasedCompletionTestCase extends OCCodeInsightTestCase implements OCInlineAsserts.Assert {
  public CidrFileBasedCompletionTestCase(@NonNls @NotNull String dataPath, @NotNull String fileExt) {
    super(dataPath, fileExt);
  }

  protected void checkCompletions() throws Exception {
    // Makes matching start at the beginning of lookup strings; it is registered on the test root
    // disposable, so the setting lasts until teardown.
    CamelHumpMatcher.forceStartMatching(getTestRootDisposable());
    OCFile file = myCodeInsightFixture.configureByFile(getTestName(false));
    Document document = PsiDocumentManager.getInstance(getProject()).getCachedDocument(file);
    assertNotNull(document);

    OCInlineAsserts.doAll(document.getText(), this);
  }

  @Override
  public void doAssert(@NotNull String text, @NotNull TextRange assertionRange, @NotNull String assertionText) {
    AssertionData ad = readAssertionData(assertionText);
    if (ad == null) return;
    // The caret is computed against the original text. After the assertion is deleted, a shift of
    // 0 lands on whatever followed it, and a !<n marker moves it n characters further; n may be
    // negative.
    int caret = assertionRange.getStartOffset() + ad.shift;
    Editor editor = getEditor();
    Document document = editor.getDocument();
    // Only this assertion is cut out, so every other assertion in the file stays in the document
    // during this check.
    WriteAction.run(() -> document.setText(StringUtil.replaceSubstring(text, assertionRange, "")));
    editor.getCaretModel().moveToOffset(caret);
    // Runs completion of the parsed type, using ad.times as the invocation count: 1, or 2 when !D
    // was given.
    new CodeCompletionHandlerBase(ad.type, false, false, true).invokeCompletion(getProject(), editor, ad.times);

    LookupImpl lookup = (LookupImpl)LookupManager.getActiveLookup(editor);
    // A missing lookup is accepted only for an empty expectation, and in that case the comparisons
    // below are skipped.
    assertTrue("Empty lookup instead of \"" + ad.text, lookup != null || ad.text.isEmpty());
    if (lookup != null) {
      List<LookupElement> items = lookup.getItems();
      final List<String> lookups = ContainerUtil.map(items, element -> element.getLookupString().trim());

      // Hidden before any comparison, so the lookup is closed whether or not the assertions below
      // pass.
      lookup.hide();

      String actual = StringUtil.join(lookups, " ");

      if (ad.mode == CidrFileBasedCompletionTestCase.Mode.STRICT) {
        assertEquals("Expected: \"" + ad.text + "\",\n  actual: \"" + actual + "\"", ad.text, actual);
      }
      else {
        // WEAK and FORBID both work on the lookup list filtered down to the expected words.
        // Example: with lookups [a, b, c] and expected "c a", the filtered list is [a, c]. WEAK
        // fails because it must equal [c, a] in that order, and FORBID fails because the list is
        // not empty.
        final ArrayList<String> activeLookups = new ArrayList<>(lookups);
        final List<String> expLookups = StringUtil.split(ad.text, " ");

        activeLookups.retainAll(expLookups);

        if (ad.mode == CidrFileBasedCompletionTestCase.Mode.WEAK) {
          assertEquals("Expected weakly: \"" + ad.text + "\",\n         actual: \"" + actual + '"', expLookups, activeLookups);
        }
        else {
          assertEmpty("Didn't expect any of: \"" + ad.text + "\",\n              actual: \"" + actual + '"', activeLookups);
        }
      }
    }
  }

  /**
   * Flags are stripped in a fixed order: !COMMENT skips the assertion, !S selects smart
   * completion, !D sets two invocations, !<n sets the caret shift, and !W or !! picks the mode,
   * with !W winning if both appear; otherwise the mode is STRICT. Example: "!S !<3 foo bar" yields
   * SMART, 1 invocation, shift 3, STRICT and the text "foo bar".
   */
  public static AssertionData readAssertionData(@NotNull String text) {
    if (text.contains("!COMMENT")) return null;

    CompletionType type = CompletionType.BASIC;
    if (text.contains("!S")) {
      type = CompletionType.SMART;
      text = text.replace("!S", "");
    }

    int times = 1;
    if (text.contains("!D")) {
      times = 2;
      text = text.replace("!D", "");
    }

    text = text.trim();
    int shift = 0;
    int markerIndex = text.indexOf("!<");
    if (markerIndex >= 0) {
      Scanner scanner = new Scanner(text.substring(markerIndex + 2));
      try {
        shift = scanner.nextInt();
        // match().end() is the offset just past the number within the scanned substring, so adding
        // markerIndex + 2 cuts exactly the marker and its digits.
        text = text.substring(0, markerIndex) + text.substring(markerIndex + 2 + scanner.match().end());
      }
      finally {
        scanner.close();
      }
    }

    text = text.trim();
    Mode md;
    if (text.contains("!W")) {
      md = Mode.WEAK;
      text = text.replace("!W", "");
    }
    else if (text.contains("!!")) {
      md = Mode.FORBID;
      text = text.replace("!!", "");
    }
    else {
      md = Mode.STRICT;
    }

    text = text.trim();
    // Escapes in the expectation become real characters only after every flag has been removed.
    text = StringUtil.unescapeStringCharacters(text);

    return new AssertionData(type, times, text, shift, md);
  }

  enum Mode {STRICT, WEAK, FORBID}

  private static class AssertionData {
    final CompletionType type;
    final int times;
    final String text;
    private final Mode mode;
    private final int shift;

    AssertionData(CompletionType type, int times, String text, int shift, Mode md) {
      this.type = type;
      this.times = times;
      this.text = text;
      mode = md;
      this.shift = shift;
    }
  }
}
