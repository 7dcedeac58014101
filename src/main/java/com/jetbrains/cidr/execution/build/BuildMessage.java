/*
 * Models one build log entry, optionally a section with nested child entries, carrying category,
 * file path, message text, groups, source position and ranges. Parsers build instances and link
 * them with addChild, so a section's children grow after it is created. Consumers read it through
 * MessageConsumer and MessageViewAdapter. The nested Type maps Xcode activity-log domain
 * identifiers to product kinds.
 */
package com.jetbrains.cidr.execution.build;

import com.intellij.ide.errorTreeView.ErrorTreeElementKind;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.xcode.XCLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BuildMessage {
  /**
   * The kind of target or phase a section belongs to, taken from the section's Xcode domain
   * identifier.
   */
  public enum Type {
    PrepareBuild,
    Application,
    Library,
    Bundle,
    CommandLineTool,
    Target;

    /**
     * Returns null both for the top-level build log domains and for unrecognised identifiers; only
     * the unrecognised ones also log a warning.
     */
    @Nullable
    public static Type findMatchingType(@NonNls @NotNull String typeIdentifier) {
      switch (typeIdentifier) {
        case "Xcode.IDEActivityLogDomainType.target.product-type.application":
          return Application;
        case "Xcode.IDEActivityLogDomainType.target.product-type.target":
          return Target;
        // Frameworks and static and dynamic libraries all collapse to Library, so callers cannot
        // tell them apart.
        case "Xcode.IDEActivityLogDomainType.target.product-type.framework":
        case "Xcode.IDEActivityLogDomainType.target.product-type.library.static":
        case "Xcode.IDEActivityLogDomainType.target.product-type.library.dynamic":
          return Library;
        case "Xcode.IDEActivityLogDomainType.target.product-type.bundle":
          return Bundle;
        case "Xcode.IDEActivityLogDomainType.target.product-type.tool":
          return CommandLineTool;
        case "com.apple.dt.IDE.BuildLogSection":
        case "Xcode.IDEActivityLogDomainType.BuildLog":
          return null;
        case "Xcode.IDEActivityLogDomainType.XCBuild.Preparation":
        case "Xcode.IDEActivityLogDomainType.BuildLog.Preparation":
          return PrepareBuild;
        default:
          XCLog.LOG.warn("Unknown build log Xcode domain type identifier " + typeIdentifier);
          return null;
      }
    }
  }

  private final int myCategory;
  @Nullable private final String myPath;
  @Nullable private final String myPathGroup;
  @NotNull private final String myMessage;
  @Nullable private final String myMessageGroup;
  @Nullable private final String myDiagnosticGroup;
  @Nullable private final MessageConsumer.Position myPosition;
  @Nullable private final MessageConsumer.Range myRange1;
  @Nullable private final MessageConsumer.Range myRange2;
  @Nullable private final String myUniqueIdentifier;
  private final boolean myIsSection;

  /**
   * Filled only through addChild; the list is not part of equals or hashCode.
   */
  @NotNull private final List<BuildMessage> myChildren = new ArrayList<>();
  @Nullable private final Type myXcodeDomainType;

  public BuildMessage(int category,
                      @Nullable String path,
                      @Nullable String pathGroup,
                      @NotNull String message,
                      @Nullable String messageGroup,
                      @Nullable String diagnosticGroup,
                      @Nullable MessageConsumer.Position position,
                      @Nullable MessageConsumer.Range range1,
                      @Nullable MessageConsumer.Range range2,
                      @Nullable String uniqueIdentifier,
                      @Nullable Type xcodeDomainType,
                      boolean isSection) {
    myCategory = category;
    myPath = path;
    myPathGroup = pathGroup;
    // Trailing whitespace is stripped once here, so getMessage, equals and hashCode all see the
    // trimmed text.
    myMessage = StringUtil.trimTrailing(message);
    myMessageGroup = messageGroup;
    myDiagnosticGroup = diagnosticGroup;
    myPosition = position;
    myRange1 = range1;
    myRange2 = range2;
    myUniqueIdentifier = uniqueIdentifier;
    myXcodeDomainType = xcodeDomainType;
    myIsSection = isSection;
  }

  /**
   * Plain message with no groups, position, ranges, identifier or domain type, and not a section.
   */
  public BuildMessage(int category, @NotNull String message, @Nullable String path) {
    this(category, path, null, message, null, null, null, null, null, null, null, false);
  }

  public BuildMessage(int category, @NotNull String message) {
    this(category, message, null);
  }

  public int getCategory() {
    return myCategory;
  }

  @Nullable
  public String getPath() {
    return myPath;
  }

  @Nullable
  public String getPathGroup() {
    return myPathGroup;
  }

  @NotNull
  public String getMessage() {
    return myMessage;
  }

  @Nullable
  public String getMessageGroup() {
    return myMessageGroup;
  }

  @Nullable
  public String getDiagnosticGroup() {
    return myDiagnosticGroup;
  }

  @Nullable
  public MessageConsumer.Position getPosition() {
    return myPosition;
  }

  @Nullable
  public MessageConsumer.Range getRange1() {
    return myRange1;
  }

  @Nullable
  public MessageConsumer.Range getRange2() {
    return myRange2;
  }

  @NotNull
  public List<BuildMessage> getChildren() {
    // Read-only view over the live list, so children added later through addChild show up in a
    // view obtained earlier.
    return Collections.unmodifiableList(myChildren);
  }

  @Nullable
  public Type getXcodeDomainType() {
    return myXcodeDomainType;
  }

  public void addChild(@NotNull BuildMessage child) {
    myChildren.add(child);
  }

  public int getLine() {
    // -1 stands for "no position known" in both getLine and getColumn.
    return myPosition == null ? -1 : myPosition.getLine();
  }

  public int getColumn() {
    return myPosition == null ? -1 : myPosition.getColumn();
  }

  @NotNull
  public ErrorTreeElementKind getKind() {
    // The category is read as a compiler error type constant and converted to the tree element
    // kind used for display.
    return ErrorTreeElementKind.convertMessageFromCompilerErrorType(myCategory);
  }

  @Override
  public String toString() {
    // Null groups print as the text "null", e.g. "null [null]: text".
    return myMessageGroup + " [" + myDiagnosticGroup + "]: " + myMessage;
  }

  public boolean isSection() {
    return myIsSection;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof BuildMessage)) return false;

    BuildMessage that = (BuildMessage)o;

    if (myCategory != that.myCategory) return false;
    if (myPath != null ? !myPath.equals(that.myPath) : that.myPath != null) return false;
    if (myPathGroup != null ? !myPathGroup.equals(that.myPathGroup) : that.myPathGroup != null) return false;
    if (!myMessage.equals(that.myMessage)) return false;
    // Each nested check continues only while the pair of fields match, treating two nulls as
    // equal; any mismatch falls through to the final false.
    if (!(myMessageGroup != null ? !myMessageGroup.equals(that.myMessageGroup) : that.myMessageGroup != null)) {
      if (!(myDiagnosticGroup != null ? !myDiagnosticGroup.equals(that.myDiagnosticGroup) : that.myDiagnosticGroup != null)) {
        if (!(myPosition != null ? !myPosition.equals(that.myPosition) : that.myPosition != null)) {
          if (!(myRange1 != null ? !myRange1.equals(that.myRange1) : that.myRange1 != null)) {
            if (!(myRange2 != null ? !myRange2.equals(that.myRange2) : that.myRange2 != null)) {
              if (Objects.equals(myUniqueIdentifier, that.myUniqueIdentifier)) {
                return Objects.equals(myXcodeDomainType, that.myXcodeDomainType);
              }
            }
          }
        }
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the same fields equals compares, in the same order, so equal messages always hash
    // alike.
    int result = myCategory;
    result = 31 * result + (myPath != null ? myPath.hashCode() : 0);
    result = 31 * result + (myPathGroup != null ? myPathGroup.hashCode() : 0);
    result = 31 * result + myMessage.hashCode();
    result = 31 * result + (myMessageGroup != null ? myMessageGroup.hashCode() : 0);
    result = 31 * result + (myDiagnosticGroup != null ? myDiagnosticGroup.hashCode() : 0);
    result = 31 * result + (myPosition != null ? myPosition.hashCode() : 0);
    result = 31 * result + (myRange1 != null ? myRange1.hashCode() : 0);
    result = 31 * result + (myRange2 != null ? myRange2.hashCode() : 0);
    result = 31 * result + Objects.hashCode(myUniqueIdentifier);
    result = 31 * result + (myXcodeDomainType != null ? myXcodeDomainType.hashCode() : 0);
    return result;
  }
}
