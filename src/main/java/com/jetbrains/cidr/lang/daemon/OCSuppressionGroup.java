package com.jetbrains.cidr.lang.daemon;

import org.jetbrains.annotations.NotNull;

/**
 * What a suppression silences: the tool that reports the problem ("clang", "ide") and the
 * problem's id in that tool (for clang the warning flag, e.g. "-Wunused-variable"). Written into
 * the source as {@code #pragma <tool> diagnostic ignored "<id>"}.
 */
public final class OCSuppressionGroup {
  @NotNull private final String myTool;
  @NotNull private final String myId;

  public OCSuppressionGroup(@NotNull String tool, @NotNull String id) {
    myTool = tool;
    myId = id;
  }

  @NotNull
  public String getTool() {
    return myTool;
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @NotNull
  public String getIgnorePragma() {
    return "#pragma " + myTool + " diagnostic ignored \"" + myId + "\"";
  }

  @NotNull
  public String getPushPragma() {
    return "#pragma " + myTool + " diagnostic push";
  }

  @NotNull
  public String getPopPragma() {
    return "#pragma " + myTool + " diagnostic pop";
  }
}
