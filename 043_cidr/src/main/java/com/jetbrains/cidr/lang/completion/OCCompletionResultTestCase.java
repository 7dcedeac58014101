/*
 * Base for completion tests that compare results against files under the completion/result folder
 * of the language's test data path. Each test runs through a CidrFileBasedCompletionTestFixture
 * that is built with a "//" argument. myFormattingFixture is assigned only in setUpFixtures, so
 * setUp depends on that having run inside super.setUp before it calls wrapBodyIntoBraces.
 */
package com.jetbrains.cidr.lang.completion;

import com.jetbrains.cidr.CidrFormattingFixture;
import com.jetbrains.cidr.lang.CidrFileBasedChangeTestFixture;
import com.jetbrains.cidr.lang.CidrFileBasedCompletionTestFixture;
import com.jetbrains.cidr.lang.OCFileBasedResultTestCase;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.editor.completion.CallableInsertUtils;

import java.io.File;

public abstract class OCCompletionResultTestCase extends OCFileBasedResultTestCase {
  protected CidrFormattingFixture myFormattingFixture;

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    myFormattingFixture.wrapBodyIntoBraces();
    // The project's placeholder flag is set to false for the duration of each test.
    getProject().putUserData(CallableInsertUtils.ENABLED_PLACEHOLDERS_IN_TESTS, false);
  }

  @Override
  protected void tearDown() throws Exception {
    try {
      // The flag is cleared to null. Any failure here is kept as a suppressed exception, so
      // super.tearDown still runs.
      getProject().putUserData(CallableInsertUtils.ENABLED_PLACEHOLDERS_IN_TESTS, null);
    }
    catch (Throwable t) {
      addSuppressedException(t);
    }
    finally {
      super.tearDown();
    }
  }

  @Override
  protected void setUpFixtures() throws Exception {
    super.setUpFixtures();
    myFormattingFixture = new CidrFormattingFixture(myCodeInsightFixture);
  }

  public OCCompletionResultTestCase(final OCLanguageKind lang, final String testFilePath) {
    super(testFilePath, lang);
  }

  @Override
  public String getLangTestDataPath() {
    return new File(super.getLangTestDataPath(), "completion/result/").getPath();
  }

  @Override
  protected CidrFileBasedChangeTestFixture createTestFixture() {
    return new CidrFileBasedCompletionTestFixture(myCodeInsightFixture, myProjectFixture, "//");
  }
}
