/*
 * Node data for a Quick test tree entry: the common XCTest node fields plus an optional Swift call
 * expression.
 */
package com.jetbrains.cidr.execution.testing.quick

import com.jetbrains.cidr.execution.testing.xctest.XCTestCommonTestModel
import com.jetbrains.swift.psi.SwiftCallExpression

class OCQuickNodeData(
  presentableName: String,
  methodName: String,
  description: String,
  id: String,
  val psiElement: SwiftCallExpression?,
  isFocused: Boolean
) : XCTestCommonTestModel.NodeData(presentableName, methodName, description, id, isFocused)
