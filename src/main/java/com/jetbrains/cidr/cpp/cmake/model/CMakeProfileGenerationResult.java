package com.jetbrains.cidr.cpp.cmake.model;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.jetbrains.cidr.cpp.CLionCMakeBundle;
import com.jetbrains.cidr.cpp.cmake.CMakeException;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.CUDALanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cmake.psi.CMakeElementFactory;
import com.jetbrains.cmake.psi.CMakeFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The generation of one CMake profile: runs CMake into the profile's generation directory, then reads what CMake wrote
 * (the subclasses know the format) into target infos for the model.
 */
public abstract class CMakeProfileGenerationResult {
  protected final @NotNull CMakeGenerator myGenerator;
  public final @NotNull CMakeGenerator.Parameters parameters;

  /** The CMakeCache.txt of the generation directory and the encoding it is read with; null until CMake ran. */
  public @Nullable File cacheIOFile;
  public @Nullable String cacheIOFileEncoding;
  /** What the generation depended on outside the project, collected while the result is read. */
  public final @NotNull CMakeEnvironmentState.Builder environmentStateBuilder = new CMakeEnvironmentState.Builder();

  protected boolean hasGenerationError;
  private @NotNull List<String> myBuildTypes = Collections.emptyList();

  protected CMakeProfileGenerationResult(@NotNull CMakeGenerator generator, @NotNull CMakeGenerator.Parameters parameters) {
    myGenerator = generator;
    this.parameters = parameters;
  }

  /** The generator to pass with -G, or null to pass none. */
  protected abstract @Nullable String getCMakeGeneratorName();

  /** Called before CMake runs, e.g. to write the queries CMake answers. */
  protected void beforeGenerate(@NotNull Path generationDir) {
  }

  /** Reads what CMake wrote into the generation directory. */
  protected abstract void loadInfo(@NotNull File generationDir, @NotNull CMakeGenerator.CommonInfo commonInfo);

  public abstract @Nullable String getProjectName();

  public abstract @NotNull Collection<? extends CMakeProfileTargetInfo> getTargetInfos();

  public void doGenerate(@NotNull CMakeGenerator.CommonInfo commonInfo) {
    File generationDir = parameters.generationDir;
    beforeGenerate(generationDir.toPath());
    ProgressManager.checkCanceled();
    try {
      myGenerator.runCMakeGenerator(parameters, getCMakeGeneratorName());
    }
    catch (CMakeException e) {
      hasGenerationError = true;
      parameters.listener.message(CMakeMessage.fromException(e, myGenerator.getCMakeListsFile()));
    }
    ProgressManager.checkCanceled();
    File cacheFile = new File(generationDir, "CMakeCache.txt");
    if (cacheFile.exists()) {
      cacheIOFile = cacheFile;
      cacheIOFileEncoding = myGenerator.encodingForFile(cacheFile);
    }
    loadInfo(generationDir, commonInfo);
  }

  /** The build types a multi-configuration generator registered (CMAKE_CONFIGURATION_TYPES); empty for the others. */
  public @NotNull List<String> getRegisteredBuildTypes() {
    return myBuildTypes;
  }

  protected void setBuildTypes(@NotNull List<String> buildTypes) {
    myBuildTypes = new ArrayList<>(buildTypes);
  }

  /** The language of a CMake language id (CMAKE_&lt;LANG&gt;_COMPILER), or null for a language not handled here. */
  protected static @Nullable OCLanguageKind toLanguageKind(@NotNull String langID) {
    switch (langID) {
      case "C":
        return CLanguageKind.C;
      case "CXX":
        return CLanguageKind.CPP;
      case "OBJC":
        return CLanguageKind.OBJ_C;
      case "OBJCXX":
        return CLanguageKind.OBJ_CPP;
      case "CUDA":
        return CUDALanguageKind.CUDA;
      default:
        return null;
    }
  }

  /**
   * A file whose extension has a predefined language (e.g. .mm) is compiled as that language with the settings of the
   * language CMake gave it; the pair is noted in predef2GenKinds for {@link #adjustLanguageSettingsMap}.
   */
  protected static @NotNull OCLanguageKind getEffectiveLanguageKind(@NotNull String fileName,
                                                                    @NotNull OCLanguageKind generatedKind,
                                                                    @NotNull Map<OCLanguageKind, OCLanguageKind> predef2GenKinds) {
    OCLanguageKind predefined = CMakeGenerator.PREDEFINED_EXTENSION_TO_LANGUAGE_MAP.get(FileUtilRt.getExtension(fileName));
    if (predefined == null || predefined == generatedKind) {
      return generatedKind;
    }
    predef2GenKinds.putIfAbsent(predefined, generatedKind);
    return predefined;
  }

  /** Gives each predefined language the settings of the language CMake compiled its files as, unless it has its own. */
  protected static void adjustLanguageSettingsMap(@NotNull Map<OCLanguageKind, CMakeConfigurationSettings> settings,
                                                  @NotNull Map<OCLanguageKind, OCLanguageKind> predef2GenKinds) {
    for (Map.Entry<OCLanguageKind, OCLanguageKind> entry : predef2GenKinds.entrySet()) {
      CMakeConfigurationSettings generated = settings.get(entry.getValue());
      if (generated != null) {
        settings.putIfAbsent(entry.getKey(), generated);
      }
    }
  }

  protected void reportNoProductFile(@NotNull CMakeProfileTargetInfo info) {
    parameters.listener.message(new CMakeMessage(CMakeMessage.MessageLevel.WARNING, info.cmakeFile, null,
                                                 CLionCMakeBundle.message("cmake.no.product.file.for.target", info.targetName,
                                                                          parameters.profileName)));
  }

  protected @NotNull CMakeFile parseCMakeFile(@NotNull File file) throws CMakeException {
    String text;
    try {
      text = FileUtil.loadFile(file, Charset.forName(myGenerator.encodingForFile(file)));
    }
    catch (IOException e) {
      throw new CMakeException(CLionCMakeBundle.message("cannot.read.file", file.getPath()), e);
    }
    return ReadAction.compute(() -> CMakeElementFactory.createFile(myGenerator.myProject, text));
  }

  protected @NotNull List<@NlsSafe String> getCMakeVariableValues(@NotNull CMakeFile file, @NotNull String name) {
    return ReadAction.compute(() -> file.findFirstVariableValues(name));
  }

  /**
   * The folders FindCUDA generates hold one "*.cmake.pre-gen" script per CUDA source, naming the source, the nvcc
   * executable and its flags; each source becomes a CUDA file of the target.
   */
  protected void addCudaCmakeTargets(@NotNull File cudaFolder,
                                     @NotNull Map<OCLanguageKind, CMakeConfigurationSettings> settings,
                                     @NotNull Map<File, CMakeFileSettings> sources) throws CMakeException {
    File[] scripts = cudaFolder.listFiles((dir, name) -> name.endsWith(".cmake.pre-gen"));
    if (scripts == null) return;
    for (File script : scripts) {
      CMakeFile cmakeFile = parseCMakeFile(script);
      List<String> sourceFile = getCMakeVariableValues(cmakeFile, "source_file");
      if (sourceFile.isEmpty()) continue;
      List<String> compiler = getCMakeVariableValues(cmakeFile, "CUDA_NVCC_EXECUTABLE");
      List<String> flags = new ArrayList<>(getCMakeVariableValues(cmakeFile, "CUDA_NVCC_FLAGS"));
      if (!compiler.isEmpty() && !settings.containsKey(CUDALanguageKind.CUDA)) {
        settings.put(CUDALanguageKind.CUDA, new CMakeConfigurationSettings(CMakeCompiler.create("NVIDIA"), new File(compiler.get(0)),
                                                                           flags, Collections.emptyList()));
      }
      sources.put(CMakeGenerator.toLocalFile(parameters.environment, sourceFile.get(0)),
                  new CMakeFileSettings(CUDALanguageKind.CUDA, null, Collections.emptyList(), Collections.emptyList(),
                                        Collections.emptyList()));
    }
  }
}
