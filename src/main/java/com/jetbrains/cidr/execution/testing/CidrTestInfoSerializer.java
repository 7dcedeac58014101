/*
 * Caches per-file test information in a virtual-file attribute, serialized with Kryo.
 * writeTestInfo stores the file's timestamp followed by the test info, and
 * filterTestHoldersAndReadTestInfo reads both back and reports whether the stored timestamp still
 * matches the file. The read path first runs validPotentialTestHolder, which stores the found
 * PsiFile in a field that the registered Kryo serializer then hands to the framework, so that
 * check must run before each read on the same instance. Framework-specific content is written and
 * read by the framework itself.
 */
package com.jetbrains.cidr.execution.testing;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.FileAttribute;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.symbols.symtable.OCSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

public class CidrTestInfoSerializer extends OCSerializer {
  private static final int TEST_SERIALIZATION_VERSION = 13; /* increment to clean up all caches */
  private static final int CHUNK_SIZE = 256;
  /**
   * Shared by all instances and keyed by attribute name, so each framework id gets a single
   * FileAttribute object.
   */
  private static final ConcurrentMap<String, FileAttribute> ourFileAttributeCache = ContainerUtil.newConcurrentMap();

  private final FileAttribute myFileTestsAttribute;
  private final CidrTestFrameworkBase<?> myFramework;
  private final PsiManager myPsiManager;
  private PsiFile myPsiFile;

  public CidrTestInfoSerializer(@NotNull Project p, @NotNull CidrTestFrameworkBase<?> framework) {
    myFramework = framework;
    // The framework id is part of the attribute name, so each framework keeps its own data on the
    // same file.
    myFileTestsAttribute = ourFileAttributeCache.computeIfAbsent("file_test_scopes" + myFramework.getFrameworkId(),
                                                                 attrName -> new FileAttribute(attrName, TEST_SERIALIZATION_VERSION, false));
    myPsiManager = PsiManager.getInstance(p);
    myFramework.registerSerializers(this);
  }

  public void writeTestInfo(@NotNull VirtualFile vfValidWithTests, @NotNull CidrTestInfoForFile testInfoForFile) {
    try (DataOutputStream dos = myFileTestsAttribute.writeAttribute(vfValidWithTests);
         Output output = new Output(dos, CHUNK_SIZE)) {
      // The timestamp goes first so the reader can compare it with the file's current timestamp
      // before decoding the info.
      output.writeLong(vfValidWithTests.getTimeStamp());
      getKryo().writeObject(output, testInfoForFile);
      CidrTestLog.LOG.debug("write:", vfValidWithTests.getName(), " OK");
    }
    catch (Throwable serializationProblem) {
      // Write failures are only logged; callers get no signal.
      CidrTestLog.LOG.warn("Kryo error test write " + vfValidWithTests.getName() + ":" + serializationProblem.getMessage());
    }
  }

  public Pair<Boolean, CidrTestInfoForFile> filterTestHoldersAndReadTestInfo(@NotNull VirtualFile vfAny) {
    // Invalid or non-holder files yield (true, null), meaning up to date with no tests, which
    // differs from the null returned below.
    if (!validPotentialTestHolder(vfAny)) return Pair.create(true, null);

    try (DataInputStream dis = myFileTestsAttribute.readAttribute(vfAny)) {
      if (dis != null) {
        final Kryo kryo = getKryo();
        try (Input input = new Input(dis, CHUNK_SIZE)) {
          // If the stored stamp is 100 and the file now has 120, isActual is false, but the old
          // info is still returned.
          boolean isActual = vfAny.getTimeStamp() == input.readLong();
          final CidrTestInfoForFile ti = kryo.readObject(input, CidrTestInfoForFile.class);
          CidrTestLog.LOG.debug("read:", vfAny.getName(), " OK");
          return Pair.create(isActual, ti);
        }
      }
    }
    catch (Throwable serializationProblem) {
      CidrTestLog.LOG.warn("Kryo error test read " + vfAny.getName() + ":" + serializationProblem.getMessage());
    }
    // Reached when no attribute is stored or reading failed.
    return null;
  }

  private boolean validPotentialTestHolder(@NotNull VirtualFile vfToCheck) {
    if (!vfToCheck.isValid()) return false;

    // Kept in a field because the serializer's read method passes it to the framework.
    myPsiFile = myPsiManager.findFile(vfToCheck);
    return myPsiFile != null && myFramework.isPotentialTestHolderFile(myPsiFile);
  }

  @Override
  protected void registerSerializers() {
    final Kryo kryo = getKryo();
    kryo.register(CidrTestFrameworkVersion.class);
    kryo.register(CidrTestInfoForFile.class, new Serializer<CidrTestInfoForFile>() {
      @Override
      public void write(Kryo kryo, Output output, CidrTestInfoForFile testInfo) {
        final CidrTestFrameworkVersion version = testInfo.getFrameworkVersion();
        kryo.writeObject(output, version);
        // For NOT_AVAILABLE only the version is written, and read mirrors this by skipping the
        // framework payload.
        if (version != CidrTestFrameworkVersion.NOT_AVAILABLE) {
          myFramework.writeTestInfo(kryo, output, testInfo);
        }
      }

      @Override
      public CidrTestInfoForFile read(Kryo kryo, Input input, Class<? extends CidrTestInfoForFile> aClass) {
        final CidrTestFrameworkVersion version = kryo.readObject(input, CidrTestFrameworkVersion.class);
        final CidrTestInfoForFile ret = new CidrTestInfoForFile(-1, version);
        if (version != CidrTestFrameworkVersion.NOT_AVAILABLE) {
          // myPsiFile comes from the most recent validPotentialTestHolder call on this instance.
          myFramework.readTestInfo(kryo, input, ret, myPsiFile);
        }
        return ret;
      }
    });
  }
}
