package com.jetbrains.cidr.cpp.execution.testing.ctest.json.model.v1;

import java.util.List;

/**
 * What {@code ctest --show-only=json-v1} prints: the tests with their commands and properties, and
 * the backtrace graph that tells where each test is added.
 */
public final class CTestJsonModel {
  public String kind;
  public BacktraceGraph backtraceGraph;
  public List<Test> tests;

  public static final class BacktraceGraph {
    public List<String> commands;
    public List<String> files;
    public List<Node> nodes;
  }

  /** A frame of a backtrace: a file, and the line and command called there unless it is the file's top. */
  public static final class Node {
    public int file;
    public Integer line;
    public Integer command;
    public Integer parent;
  }

  public static final class Test {
    public String name;
    public List<String> command;
    public Integer backtrace;
    public List<Property> properties;
  }

  public static final class Property {
    public String name;
    public Object value;
  }
}
