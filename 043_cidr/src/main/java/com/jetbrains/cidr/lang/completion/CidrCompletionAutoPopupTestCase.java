/*
 * Base for tests that check whether typing text into a file of a given language kind opens the
 * completion popup on its own. Both public checks go through one private helper, which passes the
 * expected outcome to the shared code-insight fixture as a boolean.
 */
package com.jetbrains.cidr.lang.completion;

import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.fixtures.OCCodeInsightTestCase;

import org.jetbrains.annotations.NotNull;

public abstract class CidrCompletionAutoPopupTestCase extends OCCodeInsightTestCase {
  public void assertAutoPopup(String text, String fileName, OCLanguageKind lang) {
    assertAutoPopup(text, fileName, lang, true);
  }

  public void assertNoPopup(String text, String fileName, OCLanguageKind lang) {
    assertAutoPopup(text, fileName, lang, false);
  }

  private void assertAutoPopup(String text, String fileName, OCLanguageKind lang, boolean shouldPopup) {
    myCodeInsightFixture.assertAutoPopup(text, fileName, lang, shouldPopup);
  }


  /**
   * Returning false keeps test bodies off the dispatch thread, and invokeTestRunnable hands each
   * body to the fixture's runWithAutoPopupEnabled wrapper.
   */
  @Override
  protected boolean runInDispatchThread() {
    return false;
  }

  @Override
  protected void invokeTestRunnable(@NotNull Runnable runnable) {
    myCodeInsightFixture.runWithAutoPopupEnabled(runnable);
  }
}
