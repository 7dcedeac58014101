/*
 * Holds the data of one node in the Kiwi test tree. The shared presentable name, method name,
 * description and id go to the parent type with a fixed false flag, and baseMethodName keeps the
 * method name without its collision suffix, which child nodes use as their prefix.
 */
package com.jetbrains.cidr.execution.testing.kiwi;

import com.jetbrains.cidr.execution.testing.xctest.XCTestCommonTestModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCKiwiTestNodeData extends XCTestCommonTestModel.NodeData {
  @NotNull public final String baseMethodName;

  public OCKiwiTestNodeData(@NotNull String presentableName,
                            @NotNull String methodName,
                            @Nullable String description,
                            @NotNull String baseMethodName,
                            @NotNull String id) {
    super(presentableName, methodName, description, id, false);

    this.baseMethodName = baseMethodName;
  }
}
