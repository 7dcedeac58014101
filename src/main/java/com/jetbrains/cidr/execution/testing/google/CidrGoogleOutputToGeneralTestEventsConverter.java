/*
 * Turns Google Test console output into test-tree events for the IDE's test runner, and can build
 * the tree from a list of linkers before the run starts. Each output line goes through parse,
 * which tries the Tag patterns in declaration order and returns the first match with its captured
 * name, status, time and any leading text. Three flags set by earlier lines decide which
 * end-of-test and summary patterns may match at all. processLine then sends text to the current
 * node and opens or closes nodes so that the name and result stacks follow the path of the running
 * test. Closed ids are remapped so a path opened again gets a fresh id, and after the module-end
 * line no further nodes are opened or closed.
 */
package com.jetbrains.cidr.execution.testing.google;

import com.intellij.execution.process.ProcessOutputType;
import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.execution.testframework.sm.runner.GeneralTestEventsProcessor;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;
import com.jetbrains.cidr.execution.testing.CidrFromTagInLineToGeneralTestEventsConverter;
import com.jetbrains.cidr.execution.testing.CidrTestEventProcessor;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Relies on the inherited name and result stacks, the event processor, process and
 * getLocationFromId.
 */
public class CidrGoogleOutputToGeneralTestEventsConverter extends CidrFromTagInLineToGeneralTestEventsConverter<
  CidrGoogleOutputToGeneralTestEventsConverter.Tag> {

  /**
   * Maps each closed node id to the id that path gets if opened again; entries chain, so "x"
   * closed twice leads "x" to "x/reopen:" to "x/reopen:/reopen:".
   */
  @NonNls protected final HashMap<String, String> myRenamedClosedNodeIds = new HashMap<>();

  /**
   * One digit, then further digits that may each be preceded by one separator other than a
   * parenthesis, so "12", "1,234" and "1 234" all match.
   */
  private static @RegExp @NonNls final String DIGITS = "\\d(?:[^()]?\\d)*";
  /**
   * Matches trailing timing such as " (12 ms)\n" or " (12 ms total)\n", capturing "12 ms" as the
   * time group.
   */
  private static @RegExp @NonNls final String TEST_TIME = " [(:](" + DIGITS + " ms)(?: total)?\\)?\n";

  /**
   * Linkers for the tests to show before running; null or empty means the tree is built from
   * output alone.
   */
  private final List<CidrGoogleTestLinker> myInfos;

  /**
   * Declaration order is match priority in parse. SUITE_END precedes SUITE_START because a
   * suite-end line also fits the start pattern. TEST_END precedes the multiline failure start, so
   * a parameterized failure line that carries its time is a normal end. INFO comes last as the
   * catch-all for banner lines.
   */
  enum Tag {
    MODULE_END("\\[==========] " + DIGITS
               + " tests? from " + DIGITS
               + " tests? (?:(?:case|suite)s?)? ran\\."
               + TEST_TIME),
    MODULE_START("\\[==========] Running " + DIGITS + " tests? from " + DIGITS + " test (?:(?:case|suite)s?)?\\."),
    SUITE_END("\\[----------] " + DIGITS + " tests? from (.*)" + TEST_TIME),
    SUITE_START("\\[----------] " + DIGITS + " tests? from (.*)\n"),
    TEST_END("\\[\\s*(OK|FAILED|SKIPPED)\\s*]\\s*(.*)" + TEST_TIME),
    /**
     * Failure of a parameterized test whose parameter text runs onto following lines, so no time
     * appears yet; the name group keeps the ", where GetParam() = ..." text.
     */
    TEST_END_FAILED_MULTILINE_START("\\[\\s*FAILED\\s*]\\s*([^, ]*, where GetParam\\(\\) = .*)\n"),
    /**
     * Only the timing part, which would fit many lines, so parse tries it only while a multiline
     * failure is pending.
     */
    TEST_END_FAILED_MULTILINE_END(TEST_TIME),
    TEST_START("\\[\\s*RUN\\s*]\\s*(.*)\n"),
    SETUP_TEARDOWN("\\[----------] Global test environment (set-up|tear-down)[.]?\n"),
    FILTER_NOTE_PREFIX("Note: Google Test filter = (.*)\n"),
    /**
     * Summary lines after the run, tried only once MODULE_END has matched.
     */
    FINAL_STATUS("\\[\\s*(PASSED|FAILED|SKIPPED)\\s*](.*)\n"),
    FINAL_FAILED_REPORT("\\s*" + DIGITS + " FAILED TESTS?" + "\n"),
    /**
     * Group 1 is the banner text after the bracket, used as the message.
     */
    INFO("\\[(?:----------|==========)] (.*)\n");

    private final Pattern myTagPattern;

    Tag(@RegExp @NotNull String pattern) {
      myTagPattern = Pattern.compile(pattern);
    }
  }

  public CidrGoogleOutputToGeneralTestEventsConverter(@NotNull String testFrameworkName,
                                                      @NotNull TestConsoleProperties consoleProperties,
                                                      @NotNull ExecutionConsole console,
                                                      @Nullable List<CidrGoogleTestLinker> linkers) {
    // Events are built by a CidrTestEventProcessor named "gtest".
    super(testFrameworkName, consoleProperties, new CidrTestEventProcessor("gtest"), console);
    myInfos = linkers;
  }

  @Override
  protected void setupTestTree(@NotNull GeneralTestEventsProcessor processor) {
    if (myInfos == null || myInfos.isEmpty()) return;
    for (CidrGoogleTestLinker linker : myInfos) {
      // With runState false, opened nodes are reported through onSuiteTreeNodeAdded, and nodes not
      // shared with the next linker's path are closed without finish events.
      ensureOpen(processor, linker, false);
    }

    // reset all counters for running
    myRenamedClosedNodeIds.clear();
    // Nodes still open from the last linker are dropped without events. Clearing the renames made
    // while building keeps run-time ids equal to the prebuilt node ids.
    while (!myTestNameStack.isEmpty()) {
      myTestNameStack.pop();
    }
    while (!myTestResultStack.isEmpty()) {
      myTestResultStack.pop();
    }
    processor.onBuildTreeEnded();

    // Requires the console to be an SMTRunnerConsoleView; walks the tree from its root.
    markDisabledAsIgnored(((SMTRunnerConsoleView)myConsole).getResultsViewer().getTestsRootNode(), false);
  }

  /**
   * Returns whether the node ends up ignored: an ancestor was, it already is, its location counts
   * as disabled, or it is an inner node whose children all came back ignored. A suite of two
   * disabled tests becomes ignored; one enabled test keeps it active.
   */
  private static boolean markDisabledAsIgnored(@NotNull SMTestProxy node, boolean markIgnored) {
    markIgnored |= node.isIgnored() || CidrGoogleTestLinker.isDisabled(node.getLocationUrl());
    if (!node.isLeaf()) {
      boolean allChildrenIgnored = true;
      for (SMTestProxy ch : node.getChildren()) {
        if (!markDisabledAsIgnored(ch, markIgnored)) {
          allChildrenIgnored = false;
        }
      }
      markIgnored |= allChildrenIgnored;
    }
    if (markIgnored && !node.isIgnored()) {
      node.setTestIgnored(null, null);
    }
    return markIgnored;
  }

  @Override
  @NotNull
  public TagWithAttr<Tag> parse(@NotNull String line) {
    Map<Attr, String> attrs = new HashMap<>();
    for (Tag tag : Tag.values()) {
      // The bare timing pattern needs a pending multiline failure, test-end forms need a preceding
      // test start or module end, and summary forms need a module end.
      if (tag == Tag.TEST_END_FAILED_MULTILINE_END && !myCanParse_TEST_END_FAILED_MULTILINE_END) continue;
      if ((tag == Tag.TEST_END || tag == Tag.TEST_END_FAILED_MULTILINE_START) && !myCanParse_TEST_END) continue;
      if ((tag == Tag.FINAL_STATUS || tag == Tag.FINAL_FAILED_REPORT) && !myCanParse_FINAL_XXXX) continue;

      Matcher matcher = tag.myTagPattern.matcher(line);
      // find() is not anchored, so a tag may follow text the test printed without a newline; that
      // leading text becomes the message.
      if (matcher.find()) {
        switch (tag) {
          case MODULE_END:
            attrs.put(Attr.TIME, matcher.group(1));
            // After the module end, test-end and summary lines can match again; any close they
            // trigger does nothing because processLine sets myFinished.
            myCanParse_TEST_END = true;
            myCanParse_TEST_END_FAILED_MULTILINE_END = false;
            myCanParse_FINAL_XXXX = true;
            break;
          case MODULE_START:
            myCanParse_TEST_END = false;
            myCanParse_TEST_END_FAILED_MULTILINE_END = false;
            myCanParse_FINAL_XXXX = false;
            break;
          case SUITE_START:
            myCanParse_TEST_END = false;
            myCanParse_TEST_END_FAILED_MULTILINE_END = false;
            attrs.put(Attr.NAME, matcher.group(1));
            break;
          case SUITE_END:
            myCanParse_TEST_END = false;
            myCanParse_TEST_END_FAILED_MULTILINE_END = false;
            attrs.put(Attr.NAME, matcher.group(1));
            attrs.put(Attr.TIME, matcher.group(2));
            break;
          case TEST_START:
            myCanParse_TEST_END = true;
            myCanParse_TEST_END_FAILED_MULTILINE_END = false;
            attrs.put(Attr.NAME, matcher.group(1));
            break;
          case TEST_END:
            myCanParse_TEST_END = false;
            myCanParse_TEST_END_FAILED_MULTILINE_END = false;
            attrs.put(Attr.SUCCEEDED, matcher.group(1));
            attrs.put(Attr.NAME, matcher.group(2));
            attrs.put(Attr.TIME, matcher.group(3));
            break;
          case TEST_END_FAILED_MULTILINE_START:
            // The time stays "0 ms" unless processLine later takes it from a timing line.
            myCanParse_TEST_END_FAILED_MULTILINE_END = true;
            attrs.put(Attr.SUCCEEDED, "FAILED");
            attrs.put(Attr.NAME, matcher.group(1));
            attrs.put(Attr.TIME, "0 ms");
            break;
          case TEST_END_FAILED_MULTILINE_END:
            // This message is not printed, since processLine skips output while a multiline
            // failure is pending.
            attrs.put(Attr.MESSAGE, line);
            attrs.put(Attr.TIME, matcher.group(1));
            break;
          default:
        }
        final String outText = line.substring(0, matcher.start());
        if (tag == Tag.INFO) {
          // Banner text loses its brackets and newline, so "[----------] Foo\n" prints as "Foo".
          attrs.put(Attr.MESSAGE, outText + matcher.group(1));
        }
        else if (!outText.isEmpty()) {
          attrs.put(Attr.MESSAGE, outText + "\n");
        }
        return new TagWithAttr<>(tag, attrs);
      }
    }

    // An unmatched line becomes INFO carrying the whole line as output.
    attrs.put(Attr.MESSAGE, line);

    return new TagWithAttr<>(Tag.INFO, attrs);
  }

  /**
   * Set on MODULE_END; afterwards ensureOpen for tags and closeLastNode return at once.
   */
  boolean myFinished = false;

  /**
   * Pending multiline failure; while set, output is swallowed and the test stays open until the
   * next non-INFO tag.
   */
  TagWithAttr<Tag> myLongFail = null;

  /**
   * Gate flags for parse, updated by each matched tag.
   */
  boolean myCanParse_TEST_END = false;
  boolean myCanParse_TEST_END_FAILED_MULTILINE_END = false;
  boolean myCanParse_FINAL_XXXX = false;

  @Override
  protected void processLine(Key outputType, String text) {
    // parse tag
    final TagWithAttr<Tag> tag = parse(text);

    // process message
    final String outText = tag.getAttr(Attr.MESSAGE);
    final GeneralTestEventsProcessor processor = getProcessor();
    // output text
    if (outText != null && !outText.isEmpty() && myLongFail == null) {
      String testName = myTestNameStack.isEmpty() ? "" : myTestNameStack.peek();
      String nodeId = getCurrentNodeId();
      if (nodeId.equals("0")) {
        // uncaptured output
        processor.onUncapturedOutput(outText, outputType);
        return;
      }

      // Stdout and stderr are reported as different events for the same node.
      process(
        ProcessOutputType.isStdout(outputType)
        ? myEventProcessor.testStdOut(testName, nodeId, outputType, outText)
        : myEventProcessor.testErrOut(testName, nodeId, outputType, outText));
    }

    final Tag etag = tag.getTag();
    // Any non-INFO tag ends a pending failure, closing it as FAILED with this line's time if it is
    // the timing line, else the stored "0 ms". Output was handled first, so the timing line itself
    // is not printed.
    if (etag != Tag.INFO && myLongFail != null) {
      closeLastNode(processor, myLongFail.getAttr(Attr.SUCCEEDED),
                    getTimeInMs((etag == Tag.TEST_END_FAILED_MULTILINE_END ? tag : myLongFail).getAttr(Attr.TIME)),
                    true);
      myLongFail = null;
    }

    switch (etag) {
      case MODULE_END: {
        // Every open node is closed before finishing, so later summary lines cannot close or open
        // nodes.
        int testStackSize = myTestNameStack.size();
        for (int toClose = 0; toClose < testStackSize; toClose++) {
          closeLastNode(processor, null, 0, true);
        }
        myFinished = true;
      }
      break;
      case MODULE_START:
        processor.onTestsReporterAttached();
        break;
      case SUITE_START:
      case TEST_START:
        // test is started
        ensureOpen(tag, processor);
        break;
      case SUITE_END:
      case TEST_END:
        // Test passed/failed/skipped/error - no matter - is finished
        closeLastNode(processor, tag.getAttr(Attr.SUCCEEDED), getTimeInMs(tag.getAttr(Attr.TIME)), true);
        break;
      case TEST_END_FAILED_MULTILINE_START:
        // The test stays open; the next non-INFO tag closes it.
        myLongFail = tag;

    }
  }

  private void ensureOpen(@NotNull TagWithAttr<Tag> tag, @NotNull GeneralTestEventsProcessor processor) {
    if (myFinished) {
      return;
    }
    final String attr = tag.getAttr(Attr.NAME);
    if (attr == null) return;

    CidrGoogleTestLinker linker = CidrGoogleTestLinker.parseTestOut(attr);
    // Names that parseTestOut cannot turn into a linker open nothing.
    if (linker == null) return;
    ensureOpen(processor, linker, true);
  }

  private void ensureOpen(@NotNull GeneralTestEventsProcessor processor, @NotNull CidrGoogleTestLinker linker, boolean runState) {
    // Each path part serves as both node id and stack entry, in "key:value" form.
    String[] pathPartsAsNodeIds = ArrayUtil.toStringArray(CidrTestScopeElementImpl.splitPath(linker.getPath()));
    int partsCount = pathPartsAsNodeIds.length;
    String orderNamePart = null;
    // A trailing "orderName" part is not a node; it is removed and appended to the location of the
    // "order" node and every node opened after it.
    if (partsCount > 0 && "orderName".equals(CidrGoogleTestLinker.splitByFirst(pathPartsAsNodeIds[partsCount - 1], ":").first)) {
      orderNamePart = pathPartsAsNodeIds[partsCount - 1];
      partsCount--;
    }
    // Counts the prefix shared with the open stack, outermost first: stack [a, b, c] and path [a,
    // b, d, e] give 2, closing c and opening d and e.
    int lastCommonParent = 0;
    for (String pathPartAsNodeId : myTestNameStack) {
      if (lastCommonParent >= partsCount || !pathPartsAsNodeIds[lastCommonParent].equals(pathPartAsNodeId)) break;
      lastCommonParent++;
    }
    // node is changed, some nodes must be closed
    int testStackSize = myTestNameStack.size();
    // closeLastNode pops the top, so the innermost node closes first.
    for (int toClose = lastCommonParent; toClose < testStackSize; toClose++) {
      closeLastNode(processor, null, 0, runState);
    }

    String addLocationPart = null;
    for (int toOpen = lastCommonParent; toOpen < partsCount; toOpen++) {
      final Pair<String, String> keyValue = CidrGoogleTestLinker.splitByFirst(pathPartsAsNodeIds[toOpen], ":");
      final String presentableName;
      // The "order" part is labelled with the linker's order name rather than its value.
      if ("order".equals(keyValue.first)) {
        addLocationPart = orderNamePart;
        presentableName = linker.getOrderName();
      }
      else {
        presentableName = keyValue.second;
      }
      // A part without a value is labelled with getNoName.
      openNewNode(processor, pathPartsAsNodeIds[toOpen], StringUtil.notNullize(presentableName, CidrGoogleTestLinker.getNoName()),
                  addLocationPart, runState);
    }
  }

  @Override
  @NotNull
  protected String getCurrentNodeId() {
    String id = super.getCurrentNodeId();
    // Follows the rename chain to an id that has not been closed.
    while (myRenamedClosedNodeIds.containsKey(id)) {
      id = myRenamedClosedNodeIds.get(id); // renamed
    }
    return id;
  }

  private void openNewNode(@NotNull GeneralTestEventsProcessor processor,
                           @NotNull String pathPartAsNodeId,
                           @NotNull String presentableName,
                           @Nullable String addLocationPart,
                           boolean runState) {
    // The parent id is read before the push, the node's own id after it.
    String parentId = getCurrentNodeId();
    myTestNameStack.push(pathPartAsNodeId);
    final String location = addLocationPart == null ? getLocationFromId()
                                                    : getLocationFromId() + CidrTestScopeElement.SEPARATOR + addLocationPart;
    // Fresh result entry that the node's children update when they close.
    myTestResultStack.push(TestResult.create(true, 0));

    String nodeId = getCurrentNodeId();
    final String metainfo = null;
    // Whether the node is a test or a suite is decided from its location.
    boolean test = CidrGoogleTestLinker.isTest(location);
    if (runState) {
      process(test
              ? myEventProcessor.testStarted(presentableName, parentId, nodeId, location, metainfo)
              : myEventProcessor.suiteStarted(presentableName, parentId, nodeId, location, metainfo));
    }
    else {
      processor.onSuiteTreeNodeAdded(!test, presentableName, "gtest://" + location, metainfo, nodeId, parentId);
    }
  }

  @NotNull
  private static String getPresentableName(@NotNull String name) {
    // The label is the text after the first ":", or "" if there is none.
    return StringUtil.notNullize(CidrGoogleTestLinker.splitByFirst(name, ":").second);
  }

  private void closeLastNode(@NotNull GeneralTestEventsProcessor processor, @Nullable String statusOFS, long durationInMs, boolean runState) {
    if (myFinished) {
      return;
    }
    // Id and location are read before popping, so they describe the node being closed.
    String nodeId = getCurrentNodeId();
    String location = getLocationFromId();
    // The rename is recorded even when the stack is empty.
    myRenamedClosedNodeIds.put(nodeId, nodeId + "/reopen:");
    if (myTestNameStack.isEmpty()) {
      // ignore
      return;
    }
    String nodeName = myTestNameStack.pop();
    boolean succeeded = myTestResultStack.pop().success;

    // A status can only turn success into failure: "FAILED" in any case fails, while OK, SKIPPED
    // or null keep the result from the children.
    if (succeeded && statusOFS != null) {
      succeeded = !"FAILED".equalsIgnoreCase(statusOFS);
    }
    if (!myTestResultStack.isEmpty()) {
      // This node's outcome and duration are passed on to the parent's entry.
      myTestResultStack.peek().update(succeeded, durationInMs);
    }

    if (runState) {
      String presentableName = getPresentableName(nodeName);
      // A SKIPPED status is passed to testFinished as a separate flag; suites just receive a
      // finish event.
      process(
        CidrGoogleTestLinker.isTest(location)
        ? myEventProcessor.testFinished(presentableName, nodeId, String.valueOf(durationInMs), succeeded,
                                        "SKIPPED".equalsIgnoreCase(statusOFS))
        : myEventProcessor.suiteFinished(presentableName, nodeId));
    }
  }
}
