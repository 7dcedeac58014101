// Stand-in for the host platform's SdkAdditionalData: the extra settings an SDK type keeps for an SDK.
package com.intellij.openapi.projectRoots;

public interface SdkAdditionalData {
}
