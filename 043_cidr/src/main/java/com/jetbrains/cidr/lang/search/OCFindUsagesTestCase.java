package com.jetbrains.cidr.lang.search;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.SearchScope;
import com.intellij.usages.UsageTarget;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.cidr.lang.fixtures.OCCodeInsightTestCase;
import com.jetbrains.cidr.lang.search.usages.OCUsageTargetProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCFindUsagesTestCase extends OCCodeInsightTestCase {
  /**
   * Filled once per setUp from the project files; keys are marker names, matched against the test
   * name with its first letter lowercased.
   */
  Map<String, FindUsageCase> myUsageCases;

  public OCFindUsagesTestCase(String relativeProjectPath) {
    super(relativeProjectPath);
  }

  @Override
  public void setUp() throws Exception {
    super.setUp();
    myUsageCases = readTestData();
  }

  protected void doTestFindUsages() {
    doTestFindUsages(null);
  }

  protected void doTestFindUsages(@Nullable SearchScope scope) {
    FindUsageCase aCase = getUsageCases();
    Collection<Usage> usages = aCase.usages;
    String expectedUsages = getExpectedUsages(usages);

    for (Usage usage : usages) {
      // SINK markers are only expected results, never search starting points; SOURCE markers start
      // searches but are left out of the expected list; DEFAULT markers do both.
      if (usage.type != Usage.Type.SINK) {
        myCodeInsightFixture.getFixture().openFileInEditor(usage.file);
        getEditor().getCaretModel().moveToLogicalPosition(new LogicalPosition(usage.line, usage.column));
        myCodeInsightFixture.checkFindUsages(expectedUsages, usage.toString(), scope);
        myCodeInsightFixture.checkFindUsagesOnNonDispatchThread(expectedUsages, usage.toString(), scope);
      }
    }
  }

  protected void doTestFindUsagesKeyword() {
    for (FindUsageCase usageCase : myUsageCases.values()) {
      for (Usage usage : usageCase.usages) {
        if (usage.type == Usage.Type.NONE) {
          myCodeInsightFixture.getFixture().openFileInEditor(usage.file);
          LogicalPosition pos = new LogicalPosition(usage.line, usage.column);
          getEditor().getCaretModel().moveToLogicalPosition(pos);

          UsageTarget[] targets = new OCUsageTargetProvider().getTargets(getEditor(), getFile());
          assertEquals("find usages for keyword is incorrect: " + usage, 0, targets.length);
        }
      }
    }
  }

  private FindUsageCase getUsageCases() {
    String name = getTestName(true);
    FindUsageCase aCase = myUsageCases.get(name);
    assertNotNull("can't find data for " + name, aCase);

    Collection<Usage> usages = aCase.usages;
    // A group holding a SOURCE marker must also hold some other marker, otherwise the expected
    // usage list would be empty.
    Usage oneDirectionRef = ContainerUtil.find(usages, (u) -> u.type == Usage.Type.SOURCE);
    if (oneDirectionRef != null) {
      Usage validUsage = ContainerUtil.find(usages, (u) -> u.type != Usage.Type.SOURCE);
      assertNotNull("not a single usage is found for " + name, validUsage);
    }
    return aCase;
  }

  private static String getExpectedUsages(Collection<Usage> usages) {
    // SOURCE markers map to null and are dropped. Sorting removes dependence on set iteration
    // order; it is a plain string sort, so "a.cpp:10:2" comes before "a.cpp:9:4" and both before
    // "b.h:3:5".
    List<String> strings = ContainerUtil.skipNulls(ContainerUtil.map(usages, (usage) -> {
      return usage.type == Usage.Type.SOURCE ? null : usage.toString();
    }));
    Collections.sort(strings);
    return StringUtil.join(strings, "\n");
  }

  private HashMap<String, FindUsageCase> readTestData() {
    // collect test data from usage markers in the project files
    MultiMap<String, Usage> usageMap = new MultiMap<String, Usage>() {
      @NotNull
      @Override
      protected Collection<Usage> createCollection() {
        return new HashSet<>();
      }
    };
    VfsUtilCore.processFilesRecursively(myProjectFixture.getProjectDir(), file -> {
      if (file.isDirectory()) return true;

      Document doc = FileDocumentManager.getInstance().getDocument(file);

      Matcher m = Pattern.compile("/\\*([\\?!@])?(\\w+)\\*/").matcher(doc.getText());
      while (m.find()) {
        String modifiers = m.group(1);
        String testName = m.group(2);

        int offset = m.end();
        int lineNumber = doc.getLineNumber(offset);
        int column = offset - doc.getLineStartOffset(lineNumber);

        Usage.Type type = Usage.Type.DEFAULT;
        if (modifiers != null) {
          // The modifier group matches exactly one character, so at most one of these branches
          // applies.
          if (modifiers.contains("!")) type = Usage.Type.SOURCE;
          else if (modifiers.contains("?")) type = Usage.Type.SINK;
          else if (modifiers.contains("@")) type = Usage.Type.NONE;
        }

        usageMap.putValue(testName, new Usage(
          type,
          file, lineNumber, column
        ));
      }
      return true;
    });
    // prepare grouped test data
    HashMap<String, FindUsageCase> cases = new HashMap<>();
    for (Map.Entry<String, Collection<Usage>> entry : usageMap.entrySet()) {
      String testName = entry.getKey();
      Collection<Usage> usages = entry.getValue();
      cases.put(testName, new FindUsageCase(usages));
    }
    return cases;
  }


  private static class FindUsageCase {
    final Collection<Usage> usages;

    FindUsageCase(Collection<Usage> usages) {
      this.usages = usages;
    }
  }

  private static class Usage {
    final Type type;
    final VirtualFile file;
    final int line;
    final int column;

    public enum Type {DEFAULT, SOURCE, SINK, NONE}

    Usage(Type type, VirtualFile file, int line, int column) {
      this.type = type;
      this.file = file;
      this.line = line;
      this.column = column;
    }

    @Override
    public String toString() {
      return (this.file.getName() + ":" + (this.line + 1) + ":" + (this.column + 1));
    }
  }
}
