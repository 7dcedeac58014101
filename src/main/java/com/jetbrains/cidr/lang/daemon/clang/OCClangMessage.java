/*
 * Holds one clang diagnostic as a read-only record: a numeric category, the message text, an
 * optional path, message, diagnostic and path groups, a position, and up to two ranges. Besides
 * plain getters, it gives the message in capitalised form for display. It also builds a
 * suppression group from the diagnostic group when one is present.
 */
package com.jetbrains.cidr.lang.daemon.clang;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.execution.build.MessageConsumer;
import com.jetbrains.cidr.lang.daemon.OCSuppressionGroup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCClangMessage {
  /**
   * The category is stored as the raw int it was given; this class never reads its meaning.
   */
  private final int category;
  @NotNull
  private final String message;
  @Nullable
  private final String path;
  @Nullable
  private final String pathGroup;
  @Nullable
  private final String messageGroup;
  @Nullable
  private final String diagnosticGroup;
  @Nullable
  private final MessageConsumer.Position position;
  @Nullable
  private final MessageConsumer.Range range1;
  @Nullable
  private final MessageConsumer.Range range2;

  /**
   * pathGroup comes last here, after the ranges, though its field follows path. Callers must keep
   * to this parameter order.
   */
  OCClangMessage(int category,
                 @NotNull String message,
                 @Nullable String path,
                 @Nullable String messageGroup,
                 @Nullable String diagnosticGroup,
                 @Nullable MessageConsumer.Position position,
                 @Nullable MessageConsumer.Range range1,
                 @Nullable MessageConsumer.Range range2,
                 @Nullable String pathGroup) {
    this.category = category;
    this.message = message;
    this.path = path;
    this.messageGroup = messageGroup;
    this.diagnosticGroup = diagnosticGroup;
    this.position = position;
    this.range1 = range1;
    this.range2 = range2;
    this.pathGroup = pathGroup;
  }

  public int getCategory() {
    return category;
  }

  @NotNull
  public String getMessage() {
    return message;
  }

  @Nullable
  public String getMessageGroup() {
    return messageGroup;
  }

  @NlsSafe
  @NotNull
  public String getDisplayableMessage() {
    // Only the first character is capitalised; for example "unused variable" becomes "Unused
    // variable".
    return StringUtil.capitalize(message);
  }

  @Nullable
  public String getPath() {
    return path;
  }

  @Nullable
  public MessageConsumer.Position getPosition() {
    return position;
  }

  @Nullable
  public MessageConsumer.Range getRange1() {
    return range1;
  }

  @Nullable
  public MessageConsumer.Range getRange2() {
    return range2;
  }

  @Nullable
  public String getPathGroup() {
    return pathGroup;
  }

  @Nullable
  public String getDiagnosticGroup() {
    return diagnosticGroup;
  }

  @Nullable
  public OCSuppressionGroup getSuppressionGroup() {
    // For diagnostic group "unused-variable" this returns a new group built from "clang" and
    // "-Wunused-variable". Without a diagnostic group the result is null. Each call builds a new
    // object.
    return diagnosticGroup != null
        ? new OCSuppressionGroup("clang", "-W" + diagnosticGroup)
        : null;
  }
}
