/*
 * Writes a Kiwi test model with the Kryo instance of the OCUnit framework's test info serializer,
 * then reads it back. It checks that the model's class name, sort flag, node type and all four
 * node data fields survive. A project is opened first, because the serializer is created for a
 * project.
 */
package com.jetbrains.cidr.execution.testing.unit

import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.execution.testing.CidrTestInfoSerializer
import com.jetbrains.cidr.execution.testing.kiwi.OCKiwiTestModel
import com.jetbrains.cidr.execution.testing.kiwi.OCKiwiTestNodeData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class AppCodeOCUnitTestObjectSerializerTest {
  @Test
  fun `the XCTest framework's test cache keeps Kiwi models with their base method names`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Uses the serializer's own Kryo instance, so the check covers the way that serializer is set
    // up.
    val kryo = CidrTestInfoSerializer(project, OCUnitTestFramework.getInstance()).kryo

    // The root group has no parent. The test's method name differs from its base method name, so a
    // swap of those two fields would show.
    val root = OCKiwiTestModel.KiwiGroupNode(null, OCKiwiTestNodeData("Spec", "Spec", null, "Spec", "Spec"), true)
    root.addChild(OCKiwiTestModel.KiwiTestNode(root, OCKiwiTestNodeData("adds", "adds_2", "adds two numbers", "adds", "Spec/adds")))
    // An Output made with one size has the same initial and maximum size, so the written model
    // must fit in 1024 bytes.
    val output = Output(1024)
    kryo.writeObject(output, OCKiwiTestModel("Spec", true, root))
    // toBytes copies only the written part of the buffer, and readObject rebuilds the model from
    // those bytes.
    val read = kryo.readObject(Input(output.toBytes()), OCKiwiTestModel::class.java)

    assertEquals("Spec", read.className)
    assertTrue(read.isSortTests)
    val test = read.rootNode.children.single()
    assertInstanceOf(OCKiwiTestModel.KiwiTestNode::class.java, test)
    // In order, the list holds presentable name, method name, description and base method name.
    assertEquals(listOf("adds", "adds_2", "adds two numbers", "adds"),
                 listOf(test.data.presentableName, test.data.methodName, test.data.description, test.data.baseMethodName))
  }
}
