package com.jetbrains.cidr.lang.documentation

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CidrDocumentationTargetTest {
  @Test
  fun manPageOverstrikesBecomeBoldAndUnderlinedHtml() {
    // "X\bX" is bold X, "_\bx" is underlined x; blanks, tabs and markup characters are escaped
    val man = "N\bNA\bAM\bME\bE \t_\bi_\bn<\"x\">"
    assertEquals("<pre><b>NAME</b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<u>in</u>&lt;&quot;x&quot;&gt;</pre>",
                 CidrDocumentationTarget.man2html(man))
  }
}
