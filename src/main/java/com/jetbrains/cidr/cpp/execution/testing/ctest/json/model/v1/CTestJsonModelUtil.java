/*
 * Turns the JSON text that ctest prints into the project's test records. parseModel reads the text
 * with Gson and keeps the result only when its kind marks a ctest test list. getTestsInfo then
 * maps each listed test to a CidrCTestProjectTestInfo. It resolves the location from the backtrace
 * graph and the command from the test's argument list and working-directory property. Both methods
 * are static and keep no state.
 */
package com.jetbrains.cidr.cpp.execution.testing.ctest.json.model.v1;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.jetbrains.cidr.cpp.execution.testing.ctest.CidrCTestProjectTestInfo;
import com.jetbrains.cidr.cpp.execution.testing.ctest.CidrCTestProjectTestLocation;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the test list ctest prints in its json-v1 form.
 */
public final class CTestJsonModelUtil {
  private static final String KIND = "ctestInfo";
  private static final String WORKING_DIRECTORY = "WORKING_DIRECTORY";

  private CTestJsonModelUtil() {
  }

  /** The model of the printed JSON; null when it is no ctest test list. */
  public static @Nullable CTestJsonModel parseModel(@NotNull String json) {
    try {
      CTestJsonModel model = new Gson().fromJson(json, CTestJsonModel.class);
      // A null result from Gson and JSON of some other kind both come back as null.
      return model != null && KIND.equals(model.kind) ? model : null;
    }
    catch (JsonParseException e) {
      // Malformed JSON also gives null instead of an exception.
      return null;
    }
  }

  /**
   * The tests in ctest's order, numbered from 1 as ctest numbers them, each with the script line of
   * its add_test call (zero-based) and its command run in its working directory.
   */
  public static @NotNull List<CidrCTestProjectTestInfo> getTestsInfo(@NotNull CTestJsonModel model) {
    List<CidrCTestProjectTestInfo> result = new ArrayList<>();
    List<CTestJsonModel.Test> tests = model.tests == null ? List.of() : model.tests;
    for (int i = 0; i < tests.size(); i++) {
      CTestJsonModel.Test test = tests.get(i);
      // The test at index 0 gets number 1, so numbers follow the order ctest lists the tests in.
      result.add(new CidrCTestProjectTestInfo(i + 1, test.name, getLocation(model, test), getCommand(test)));
    }
    return result;
  }

  private static @Nullable CidrCTestProjectTestLocation getLocation(@NotNull CTestJsonModel model, @NotNull CTestJsonModel.Test test) {
    CTestJsonModel.BacktraceGraph graph = model.backtraceGraph;
    // Any missing part, or a backtrace index past the node list, leaves the test without a
    // location.
    if (test.backtrace == null || graph == null || graph.nodes == null || test.backtrace >= graph.nodes.size()) return null;
    CTestJsonModel.Node node = graph.nodes.get(test.backtrace);
    // A node without a line is a file's top frame, which gives no add_test line.
    if (node.line == null || graph.files == null || node.file >= graph.files.size()) return null;
    return new CidrCTestProjectTestLocation(graph.files.get(node.file), node.line - 1);
  }

  private static @Nullable GeneralCommandLine getCommand(@NotNull CTestJsonModel.Test test) {
    // A test without arguments gets no command.
    if (test.command == null || test.command.isEmpty()) return null;
    GeneralCommandLine command = new GeneralCommandLine(test.command);
    if (test.properties != null) {
      for (CTestJsonModel.Property property : test.properties) {
        // Only string values are taken, and a later WORKING_DIRECTORY property overrides an
        // earlier one.
        if (WORKING_DIRECTORY.equals(property.name) && property.value instanceof String directory) {
          command.withWorkDirectory(directory);
        }
      }
    }
    return command;
  }
}
