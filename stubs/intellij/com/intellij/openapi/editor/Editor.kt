// Stand-in for the IDE platform's Editor (com.intellij): an editor showing a document.
package com.intellij.openapi.editor

open class Editor(val document: Document)
