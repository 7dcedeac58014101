// Stand-in for the host database tool's MongoJSLanguage: the language of Mongo shell scripts.
package com.intellij.database.script

import com.intellij.lang.Language

object MongoJSLanguage : Language("MongoJS")
