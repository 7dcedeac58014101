/*
 * Serializes an OCUnitTestObject with Kryo, and registers Kryo serializers for the Quick test
 * model types. write emits, in fixed order, the framework type, the test path, the focused flag,
 * four test models and finally the base scope element. read consumes the same sequence in the same
 * order and rebuilds the object, returning null when the scope element cannot be restored. Group
 * trees are written depth-first, with an integer tag before each child telling a nested group from
 * a test leaf. Subclasses supply build targets by overriding getBuildTargets.
 */
package com.jetbrains.cidr.execution.testing.xctest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.SortedList;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.testing.CidrTestInfoSerializer;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsFramework;
import com.jetbrains.cidr.execution.testing.quick.OCQuickNodeData;
import com.jetbrains.cidr.execution.testing.quick.OCQuickTestModel;
import com.jetbrains.swift.psi.SwiftFile;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class OCUnitTestObjectSerializer implements CidrTestWithScopeElementsFramework.CidrTestScopeSerializer<OCUnitTestObject> {
  /**
   * Shared across calls; read replaces its generator every time, so the generator in place is
   * always the one from the most recent read.
   */
  final CidrTestScopeElementImpl.CidrTestWithScopeElementsSerializer myBaseSerializer = new CidrTestScopeElementImpl.CidrTestWithScopeElementsSerializer();

  @NotNull
  public Set<? extends CidrBuildTarget<? extends CidrBuildConfiguration>> getBuildTargets(@NotNull PsiFile psiFileWithTest) {
    // Default yields no build targets for the restored object; subclasses override this to attach
    // targets.
    return Collections.emptySet();
  }

  public void registerSerializers(@NotNull CidrTestInfoSerializer serializer) {
    final Kryo kryo = serializer.getKryo();

    kryo.register(OCTestFrameworkTypes.class);

    registerQuickSerializers(kryo);
  }

  private static void registerQuickSerializers(@NotNull final Kryo kryo) {

    kryo.register(OCQuickNodeData.class, new SerializerNodeData<OCQuickNodeData>() {
      @Override
      protected OCQuickNodeData create(@NotNull String presentableName, @NotNull String methodName, @NotNull String description, @NotNull String id, boolean focused) {
        // The fifth constructor argument is not part of the serialized form, so it is always
        // rebuilt as null.
        return new OCQuickNodeData(presentableName, methodName, description, id, null, focused);
      }
    });

    // Nested groups are rebuilt as QuickGroupNode and leaves as QuickTestNode, each linked to its
    // enclosing group as parent.
    kryo.register(OCQuickTestModel.QuickGroupNode.class, new GroupNodeSerializer<OCQuickNodeData, OCQuickTestModel.QuickGroupNode>() {
      @Override
      protected OCQuickTestModel.QuickGroupNode createGroup(@Nullable OCQuickTestModel.QuickGroupNode parent, @NotNull OCQuickNodeData data, boolean sorted) {
        return new OCQuickTestModel.QuickGroupNode(parent, data, sorted);
      }

      @Override
      protected XCTestCommonTestModel.Node<OCQuickNodeData> createTest(@Nullable OCQuickTestModel.QuickGroupNode parent, @NotNull OCQuickNodeData data) {
        return new OCQuickTestModel.QuickTestNode(parent, data);
      }
    });

    kryo.register(OCQuickTestModel.class, new Serializer<OCQuickTestModel>() {
      @Override
      public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull OCQuickTestModel model) {
        output.writeString(model.getClassName());
        output.writeBoolean(model.isSortTests());
        // writeObject omits the class tag, so read must name QuickGroupNode explicitly to decode
        // the root with the group serializer registered above.
        kryo.writeObject(output, model.getRootNode());
      }

      @Override
      public OCQuickTestModel read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<? extends OCQuickTestModel> type) {
        String className = input.readString();
        // Receives the flag written from isSortTests and passes it as the constructor's second
        // argument.
        boolean filtered = input.readBoolean();
        OCQuickTestModel.QuickGroupNode rootNode = kryo.readObject(input, OCQuickTestModel.QuickGroupNode.class);
        return new OCQuickTestModel(className, filtered, rootNode);
      }
    });

  }

  @Override
  public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull OCUnitTestObject testScope) {
    // Written with its class so read can restore the concrete type and cast it back.
    kryo.writeClassAndObject(output, testScope.getType());
    output.writeString(testScope.getTestPath());
    output.writeBoolean(testScope.getHasFocusedTests());
    // Models go out in the order (true,false), (false,false), (true,true), (false,true), which
    // read assigns to sorted, unsorted, sortedFiltered and unsortedFiltered, so reordering either
    // side breaks decoding.
    kryo.writeClassAndObject(output, testScope.getTestModel(true, false));
    kryo.writeClassAndObject(output, testScope.getTestModel(false, false));
    kryo.writeClassAndObject(output, testScope.getTestModel(true, true));
    kryo.writeClassAndObject(output, testScope.getTestModel(false, true));

    // Written last because read must install the generator carrying the test path before it can
    // decode the scope.
    myBaseSerializer.write(kryo, output, testScope.getScope());
  }

  @Nullable
  @Override
  public OCUnitTestObject read(@NotNull Kryo kryo, @NotNull Input input, @NotNull PsiFile psiFileWithTest) {

    final OCTestFrameworkType type = (OCTestFrameworkType)kryo.readClassAndObject(input);
    final String testPath = input.readString();
    final boolean hasFocusedTests = input.readBoolean();

    final XCTestCommonTestModel<? extends XCTestCommonTestModel.NodeData> testModelSorted = (XCTestCommonTestModel<? extends XCTestCommonTestModel.NodeData>)kryo.readClassAndObject(input);
    final XCTestCommonTestModel<? extends XCTestCommonTestModel.NodeData> testModelUnsorted = (XCTestCommonTestModel<? extends XCTestCommonTestModel.NodeData>)kryo.readClassAndObject(input);
    final XCTestCommonTestModel<? extends XCTestCommonTestModel.NodeData> testModelSortedFiltered = (XCTestCommonTestModel<? extends XCTestCommonTestModel.NodeData>)kryo.readClassAndObject(input);
    final XCTestCommonTestModel<? extends XCTestCommonTestModel.NodeData> testModelUnsortedFiltered = (XCTestCommonTestModel<? extends XCTestCommonTestModel.NodeData>)kryo.readClassAndObject(input);

    // The generator captures the testPath just read, so scope elements built by the base
    // serializer report this record's path.
    myBaseSerializer.setGenerator(testScopeElement -> new CidrTestScopeElementImpl.DefaultPropertiesGenerator(testScopeElement) {
      @NotNull
      @Override
      public String getTestPath() {
        return testPath;
      }
    });

    final CidrTestScopeElement scopeElement = myBaseSerializer.read(kryo, input, psiFileWithTest);

    // By this point the type, path, flag and all four models have been consumed, so the stream
    // stays aligned even when null is returned.
    if (scopeElement == null) {
      return null;
    }

    final Set<? extends CidrBuildTarget<? extends CidrBuildConfiguration>> targets = getBuildTargets(psiFileWithTest);

    // The Swift flag is not stored in the stream; it comes from whether the containing file is a
    // SwiftFile.
    return new OCUnitTestObject(type, testModelSorted, testModelUnsorted, testModelSortedFiltered, testModelUnsortedFiltered, targets, psiFileWithTest instanceof SwiftFile, hasFocusedTests, scopeElement);
  }

  public static abstract class SerializerNodeData<K extends XCTestCommonTestModel.NodeData> extends Serializer<K> {

    protected SerializerNodeData() {
    }

    @Override
    public void write(Kryo kryo, Output output, K data) {
      output.writeString(data.presentableName);
      output.writeString(data.methodName);
      // A null description is written as an empty string, so read hands a non-null value to
      // create's @NotNull parameter; the other three strings are written as they are.
      output.writeString(StringUtil.notNullize(data.description));
      output.writeString(data.id);

      output.writeBoolean(data.focused);
    }

    @Override
    public K read(Kryo kryo, Input input, Class<? extends K> type) {
      String presentableName = input.readString();
      String methodName = input.readString();
      String description = input.readString();
      String id = input.readString();

      boolean focused = input.readBoolean();
      return create(presentableName, methodName, description, id, focused);
    }

    /**
     * Subclasses build the concrete node data from the five fields read back in the same order
     * they were written.
     */
    abstract protected K create(@NotNull String presentableName, @NotNull String methodName, @NotNull String description, @NotNull String id, boolean focused);
  }

  public static abstract class GroupNodeSerializer<K extends XCTestCommonTestModel.NodeData, G extends XCTestCommonTestModel.GroupNode<K>> extends Serializer<G> {

    /**
     * Tag written before each child; read treats GROUP as a nested group and any other value as a
     * test leaf.
     */
    static final int GROUP = 0;
    static final int TEST = 1;

    protected GroupNodeSerializer() {
    }

    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull G group) {
      kryo.writeClassAndObject(output, group.data);

      final List<XCTestCommonTestModel.Node<K>> children = group.getChildren();

      // Records whether the children list is a SortedList; read passes it to createGroup as
      // sorted. For a group with two children the layout is: data, sorted flag, 2, then per child
      // a tag followed by either a nested group or the leaf's data.
      output.writeBoolean(children instanceof SortedList);
      output.writeInt(children.size());
      for (XCTestCommonTestModel.Node<K> child : children) {
        if (child instanceof XCTestCommonTestModel.GroupNode) {
          output.writeInt(GROUP);
          // Recurses with the same serializer, so nested groups are cast to this serializer's
          // group type G.
          write(kryo, output, (G)child);
        }
        else {
          output.writeInt(TEST);
          kryo.writeClassAndObject(output, child.data);
        }
      }
    }

    public G read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<? extends G> type) {
      // Public entry point: the group read here is the root, so it has no parent.
      return read(kryo, input, (G)null);
    }

    private G read(@NotNull Kryo kryo, @NotNull Input input, @Nullable G parent) {
      final K data = (K)kryo.readClassAndObject(input);

      final boolean sorted = input.readBoolean();
      // The group is created before its children so each child can be given it as parent.
      final G node = createGroup(parent, data, sorted);

      final int size = input.readInt();
      for (int i = 0; i < size; i++) {
        XCTestCommonTestModel.Node<K> child;

        final int nodeType = input.readInt();

        if (nodeType == GROUP) {
          child = read(kryo, input, node);
        }
        else {
          final K cd = (K)kryo.readClassAndObject(input);
          child = createTest(node, cd);
        }
        // Children are added in the order they appear in the stream.
        node.addChild(child);
      }

      return node;
    }

    protected abstract G createGroup(@Nullable G parent, @NotNull K data, boolean sorted);

    protected abstract XCTestCommonTestModel.Node<K> createTest(@NotNull G parent, @NotNull K data);
  }
}
