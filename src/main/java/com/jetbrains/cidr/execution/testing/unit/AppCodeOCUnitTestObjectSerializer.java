/*
 * Extends the XCTest object serializer so that Kiwi test node data, group nodes and whole Kiwi
 * models can round-trip through Kryo, and picks the build targets that a test file belongs to.
 * registerSerializers adds the Kiwi serializers on top of the inherited registrations. Each Kiwi
 * serializer reads its fields back in the same order it wrote them. Node data reading keeps the
 * base method name in serializer state from read until create. Target lookup prefers a Swift
 * Package Manager target bound to the file over the project's targets.
 */
package com.jetbrains.cidr.execution.testing.unit;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.testing.CidrTestInfoSerializer;
import com.jetbrains.cidr.execution.testing.OCTestUtil;
import com.jetbrains.cidr.execution.testing.kiwi.OCKiwiTestModel;
import com.jetbrains.cidr.execution.testing.kiwi.OCKiwiTestNodeData;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestObjectSerializer;
import com.jetbrains.cidr.execution.testing.xctest.XCTestCommonTestModel;
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerBuildTarget;
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerTargetRunConfigurationBinder;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AppCodeOCUnitTestObjectSerializer extends OCUnitTestObjectSerializer {

    @Override
    public void registerSerializers(final @NotNull CidrTestInfoSerializer serializer) {
        // The inherited registrations come first. Kryo gives classes registered without an
        // explicit ID consecutive IDs in registration order, so reordering these calls changes the
        // IDs, and the writing and reading sides must register in the same sequence.
        super.registerSerializers(serializer);

        final Kryo kryo = serializer.getKryo();
        kryo.register(OCTestUtil.FrameworkType.class);

        registerKiwiSerializers(kryo);
    }

    /**
     * Registers three serializers: node data, group nodes and the model. The model serializer
     * writes its root node through Kryo, so it depends on the group node registration made here.
     */
    private static void registerKiwiSerializers(final @NotNull Kryo kryo) {
        kryo.register(OCKiwiTestNodeData.class, new SerializerNodeData<OCKiwiTestNodeData>() {
            // Holds the base method name from read until create, because create's parameters do
            // not carry it. There is one value per serializer instance, so it only describes the
            // read in progress.
            private String myBaseMethodName;

            @Override
            public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull OCKiwiTestNodeData nodeData) {
                // Written ahead of the inherited fields, so read must consume it before
                // delegating.
                output.writeString(nodeData.baseMethodName);
                super.write(kryo, output, nodeData);
            }

            @Override
            public OCKiwiTestNodeData read(final @NotNull Kryo kryo,
                                           final @NotNull Input input,
                                           final @NotNull Class<? extends OCKiwiTestNodeData> type) {
                myBaseMethodName = input.readString();
                // create uses the name stored just above, so it has to be set before this call.
                return super.read(kryo, input, type);
            }

            @Override
            protected OCKiwiTestNodeData create(final @NotNull String presentableName,
                                                final @NotNull String methodName,
                                                final @Nullable String description,
                                                final @NotNull String id,
                                                final boolean focused) {
                return new OCKiwiTestNodeData(presentableName, methodName, description, myBaseMethodName, id);
            }
        });

        kryo.register(OCKiwiTestModel.KiwiGroupNode.class,
                new GroupNodeSerializer<OCKiwiTestNodeData, OCKiwiTestModel.KiwiGroupNode>() {
                    @Override
                    protected OCKiwiTestModel.KiwiGroupNode createGroup(final @Nullable OCKiwiTestModel.KiwiGroupNode parent,
                                                                        final @NotNull OCKiwiTestNodeData data,
                                                                        final boolean sorted) {
                        return new OCKiwiTestModel.KiwiGroupNode(parent, data, sorted);
                    }

                    @Override
                    protected XCTestCommonTestModel.Node<OCKiwiTestNodeData> createTest(final @Nullable OCKiwiTestModel.KiwiGroupNode parent,
                                                                                       final @NotNull OCKiwiTestNodeData data) {
                        // Leaf tests become KiwiTestNode and groups become KiwiGroupNode, both
                        // attached to the given parent, which may be null.
                        return new OCKiwiTestModel.KiwiTestNode(parent, data);
                    }
                });

        kryo.register(OCKiwiTestModel.class, new Serializer<OCKiwiTestModel>() {
            @Override
            public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull OCKiwiTestModel model) {
                output.writeString(model.getClassName());
                output.writeBoolean(model.isSortTests());
                kryo.writeObject(output, model.getRootNode());
            }

            @Override
            public OCKiwiTestModel read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<? extends OCKiwiTestModel> type) {
                // Java evaluates arguments left to right, so the class name, sort flag and root
                // node are read in the same order write emitted them.
                return new OCKiwiTestModel(input.readString(),
                        input.readBoolean(),
                        kryo.readObject(input, OCKiwiTestModel.KiwiGroupNode.class));
            }
        });
    }

    @Override
    public @NotNull Set<? extends CidrBuildTarget<? extends CidrBuildConfiguration>> getBuildTargets(final @NotNull PsiFile psiFileWithTest) {
        SwiftPackageManagerBuildTarget customTarget =
                SwiftPackageManagerTargetRunConfigurationBinder.INSTANCE.getTargetFromFile(psiFileWithTest);

        // A file bound to a Swift Package Manager target yields a set holding just that target,
        // and the project-wide lookup is skipped.
        if (customTarget != null) {
            return Set.of(customTarget);
        }

        return OCTestUtil.getTargetsForFile(psiFileWithTest);
    }
}
