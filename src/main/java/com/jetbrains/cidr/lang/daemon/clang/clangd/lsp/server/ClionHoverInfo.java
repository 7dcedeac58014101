package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import org.jetbrains.annotations.Nullable;

/**
 * What clangd tells about the symbol under the caret beyond the plain hover: its value, its offset in the
 * enclosing record, size and padding in bytes, and whether it can be copied or moved. Each part is null when
 * clangd did not report it.
 */
public class ClionHoverInfo {
  @Nullable private final String myValue;
  @Nullable private final Long myOffset;
  @Nullable private final Long mySize;
  @Nullable private final Long myPadding;
  @Nullable private final Boolean myCopyConstructible;
  @Nullable private final Boolean myCopyAssignable;
  @Nullable private final Boolean myMoveConstructible;
  @Nullable private final Boolean myMoveAssignable;

  public ClionHoverInfo(@Nullable String value,
                        @Nullable Long offset,
                        @Nullable Long size,
                        @Nullable Long padding,
                        @Nullable Boolean copyConstructible,
                        @Nullable Boolean copyAssignable,
                        @Nullable Boolean moveConstructible,
                        @Nullable Boolean moveAssignable) {
    myValue = value;
    myOffset = offset;
    mySize = size;
    myPadding = padding;
    myCopyConstructible = copyConstructible;
    myCopyAssignable = copyAssignable;
    myMoveConstructible = moveConstructible;
    myMoveAssignable = moveAssignable;
  }

  @Nullable
  public String getValue() {
    return myValue;
  }

  @Nullable
  public Long getOffset() {
    return myOffset;
  }

  @Nullable
  public Long getSize() {
    return mySize;
  }

  @Nullable
  public Long getPadding() {
    return myPadding;
  }

  @Nullable
  public Boolean getCopyConstructible() {
    return myCopyConstructible;
  }

  @Nullable
  public Boolean getCopyAssignable() {
    return myCopyAssignable;
  }

  @Nullable
  public Boolean getMoveConstructible() {
    return myMoveConstructible;
  }

  @Nullable
  public Boolean getMoveAssignable() {
    return myMoveAssignable;
  }
}
