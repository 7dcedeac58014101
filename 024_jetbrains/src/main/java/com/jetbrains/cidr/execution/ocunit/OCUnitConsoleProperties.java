/*
 * Turns the stderr output of an OCUnit test run into test-runner service messages, and maps
 * reported errors back to source lines. The converter built in createTestEventsConverter reads
 * each output chunk in turn and checks it against the class regexes. It keeps per-run state: the
 * currently running test, whether that test already reported an error, and whether the previous
 * line was a summary line. It feeds the matched suite and case events to the base converter as
 * service messages. The first error line of each test becomes an error event whose stack trace
 * text getErrorNavigatable later parses, with normalizePath, into a file and line to open.
 */
package com.jetbrains.cidr.execution.ocunit;

import com.intellij.execution.Executor;
import com.intellij.execution.junit.RuntimeConfigurationProducer;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.execution.testframework.sm.SMCustomMessagesParsing;
import com.intellij.execution.testframework.sm.SMStacktraceParser;
import com.intellij.execution.testframework.sm.ServiceMessageBuilder;
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.buildServer.messages.serviceMessages.ServiceMessageVisitor;

import org.jetbrains.annotations.NotNull;

public class OCUnitConsoleProperties extends SMTRunnerConsoleProperties implements SMCustomMessagesParsing, SMStacktraceParser {
    /**
     * Groups are path, line number and message; for "Foo.m:42: error: -[FooTest testBar] : boom\n"
     * they are "Foo.m", "42" and "boom". The converter uses it to detect errors and
     * getErrorNavigatable uses it to find the location.
     */
    protected static final Pattern ERROR_PATTERN = Pattern.compile("(.+?):(\\d+): error: -\\[.+?\\] : (.*?)\n");

    /**
     * Groups are the kind, the quoted name, the state and an optional first token inside
     * parentheses; "Test Case '-[A testB]' passed (0.005 seconds).\n" gives "Case", "-[A testB]",
     * "passed" and "0.005". The trailing optional part is possessive, so it never backtracks once
     * matched.
     */
    private static final Pattern COMMAND_PATTERN   = Pattern.compile("Test (Suite|Case) '(.*?)' (started|passed|finished|failed)(?:.*?\\((\\S*+) \\S*\\))?+.*\n");
    private static final Pattern EXECUTED_PATTERN = Pattern.compile("Executed \\d+ (test|tests), with .+\n");
    private static final Pattern GC_PATTERN = Pattern.compile(".+forcing GC OFF because OBJC_DISABLE_GC is set\n");

    public OCUnitConsoleProperties(OCUnitRunConfiguration config, final Executor executor) {
        super(new RuntimeConfigurationProducer.DelegatingRuntimeConfiguration<OCUnitRunConfiguration>(config), "OCUnit", executor);
    }

    @Override
    public OutputToGeneralTestEventsConverter createTestEventsConverter(@NotNull String testFrameworkName, @NotNull TestConsoleProperties consoleProperties) {
        return new OutputToGeneralTestEventsConverter(testFrameworkName, consoleProperties) {
            // These three fields carry state from one call to the next, so chunks must arrive in
            // output order.
            boolean myLastLineWasExecutedLine;
            String  myRunningTest;
            boolean myErrorMarked;

            @Override
            protected boolean processServiceMessages(final String text, final Key outputType, final ServiceMessageVisitor visitor) throws ParseException {
                String prefix = ">";
                if (outputType == ProcessOutputTypes.SYSTEM) prefix = "~";
                if (outputType == ProcessOutputTypes.STDERR) prefix = "!";
                OCUnitLog.LOG.debug(prefix + StringUtil.trimEnd(text, "\n"));

                // only stderr is tracked
                if (outputType != ProcessOutputTypes.STDERR) return false;

                if (text.equals("\n") && myLastLineWasExecutedLine) {
                    // skip a blank line after an 'Executed ...' line
                    myLastLineWasExecutedLine = false;
                    return true;
                }

                Matcher m;
                // Test Case '-[TopFilesControllerTest testSort]' started.
                if ((m = COMMAND_PATTERN.matcher(text)).find()) {
                    String type = m.group(1);
                    String name = m.group(2);
                    String state = m.group(3);
                    // Seconds become whole milliseconds, truncated: "0.005" gives 5.0, then "5".
                    // With no duration group, the attribute is empty.
                    String duration = StringUtil.isNotEmpty(m.group(4)) ? Integer.toString((int)(Double.parseDouble(m.group(4)) * 1000)) : "";
                    if ("Suite".equals(type)) {
                        // Framework-level suites are not reported; the chunk counts as consumed
                        // only when the match starts at its first character.
                        if (name.equals("SenInterfaceTestCase") || name.equals("All tests") || name.endsWith("(Tests)")) {
                            // we don't track it
                            return m.start() == 0;
                        }
                        if ("started".equals(state)) {
                            super.processServiceMessages(setLocation(ServiceMessageBuilder.testSuiteStarted(name), name).toString(), outputType, visitor);
                        } else if ("finished".equals(state)) {
                            super.processServiceMessages(ServiceMessageBuilder.testSuiteFinished(name).toString(), outputType, visitor);
                        } else {
                            OCUnitLog.LOG.warn("Unexpected message: " + text);
                            return false;
                        }
                    } else if ("Case".equals(type)) {
                        // Strips the class part and the closing bracket: "-[TopFilesControllerTest
                        // testSort]" gives "testSort". Without a space, indexOf returns -1, so
                        // only the last character is dropped.
                        String testName = name.substring(name.indexOf(' ') + 1, name.length() - 1);
                        if ("started".equals(state)) {
                            myRunningTest = testName;
                            // Starting a test resets the flag, so each test can report its own
                            // first error.
                            myErrorMarked = false;
                            super.processServiceMessages(setLocation(ServiceMessageBuilder.testStarted(testName), name).toString(), outputType, visitor);
                        } else {
                            // Any text before the result line in the same chunk is attributed to
                            // the test as its stderr.
                            if (m.start() > 0)
                                super.processServiceMessages(ServiceMessageBuilder.testStdErr(testName).addAttribute("out", text.substring(0, m.start())).toString(), outputType, visitor);
                            if ("passed".equals(state)) {
                                super.processServiceMessages(ServiceMessageBuilder.testFinished(testName).addAttribute("duration", duration).toString(), outputType, visitor);
                            } else if ("failed".equals(state)) {
                                // A failure is sent with an empty message, and a finish event
                                // follows so the test is closed with its duration.
                                super.processServiceMessages(ServiceMessageBuilder.testFailed(testName).addAttribute("message", "").toString(), outputType, visitor);
                                super.processServiceMessages(ServiceMessageBuilder.testFinished(testName).addAttribute("duration", duration).toString(), outputType, visitor);
                            } else {
                                OCUnitLog.LOG.warn("Unexpected message: " + text);
                                return false;
                            }
                            // Clearing the running test stops later error lines from being tied to
                            // a test that has already ended.
                            myRunningTest = null;
                            return true;
                        }
                    }
                    return m.start() == 0;
                }
                if ((m = EXECUTED_PATTERN.matcher(text)).find()) {
                    // Remembers the summary line so a single blank line right after it is
                    // swallowed.
                    myLastLineWasExecutedLine = true;
                    return m.start() == 0;
                }
                if ((m = GC_PATTERN.matcher(text)).find()) {
                    return m.start() == 0;
                }
                // Error lines are only considered while a test case is running.
                if (myRunningTest != null && (m = OCUnitConsoleProperties.ERROR_PATTERN.matcher(text)).find()) {
                    // process only first error per test
                    boolean markAsError = !myErrorMarked;
                    myErrorMarked = true;
                    if (markAsError) {
                        String message = m.group(3);
                        // The error text from the match onward is passed as the stack trace;
                        // getErrorNavigatable applies the same pattern to it.
                        String stacktrace = text.substring(m.start());
                        fireOnErrorMsg(message, stacktrace, false);
                        return true;
                    }
                }
                // Later errors of the same test, and unmatched lines, are left unconsumed.
                return false;
            }

            private ServiceMessageBuilder setLocation(ServiceMessageBuilder builder, String name) {
                // The hint is the raw name as printed, such as "-[A testB]" or a suite name.
                return builder.addAttribute("locationHint", "objc://" + name);
            }
        };
    }

    @Override
    public Navigatable getErrorNavigatable(@NotNull final Project project, @NotNull final String stacktrace) {
        // Guards against a null argument despite the annotation.
        if (stacktrace == null) {
            return null;
        }
        final Matcher m = ERROR_PATTERN.matcher(stacktrace);
        if (m.find()) {
            final String path = m.group(1);
            final String lineString = m.group(2);
            final VirtualFile file = LocalFileSystem.getInstance().findFileByPath(normalizePath(path));
            if (file == null) {
                return null;
            }
            final int line;
            try {
                // Converts the 1-based line from the output to a 0-based index: "42" becomes 41.
                // Digits too large for an int throw and yield no navigation.
                line = Integer.valueOf(lineString) - 1;
            } catch (NumberFormatException e) {
                return null;
            }
            return findSuitableNavigatableForLine(project, file, line);
        }
        return null;
    }

    @NotNull
    static String normalizePath(@NotNull String fileName) {
        // Canonicalization happens only in unit-test mode and only for absolute paths; on an
        // IOException the path is kept as given.
        if (ApplicationManagerEx.getApplicationEx().isUnitTestMode() && FileUtil.isAbsoluteFilePath(fileName)) {
            try {
                fileName = new File(fileName).getCanonicalPath();
            } catch (IOException ignore) {
            }
        }
        return fileName;
    }
}
