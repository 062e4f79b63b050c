/*
 * Tests createControlsFromEditScript, which turns a predicted edit script into controls for an
 * editor, and the renderer that names the aggregation policies. Scripts are built from word
 * replacements on a known text. Results are compared as each control's new text paired with the
 * number of chunks merged into it.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls

import com.google.tools.aiplugin.editor.prediction.EditScript
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator.AggregationPolicy
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class ControlCreatorTest {
  private val directory = Files.createTempDirectory("controls").toFile()
  /**
   * The project is rooted at a fresh temporary folder, where the declarations test writes its
   * source file.
   */
  private val creator = ControlCreator.getInstance(Project(directory.path))

  private val text = "one\ntwo\nthree\n\n\nfour five\n"

  /** Replaces each given word of [text] (the first time it occurs). */
  private fun script(text: String, vararg edits: Pair<String, String>) =
    EditScript(text, edits.map { (old, new) -> EditScript.Edit(TextRange(text.indexOf(old), text.indexOf(old) + old.length), new) })

  /**
   * Pairs each control's new text with how many chunks it was built from.
   */
  private fun controls(editor: Editor, script: EditScript, policy: AggregationPolicy) =
    creator.createControlsFromEditScript(script, editor, policy).map { it.control.chunk.newText to it.chunks.size }

  @Test
  fun `turns an edit script into controls by the aggregation policy`() {
    val editor = Editor(Document(text))
    // "five" to "five" changes nothing, and the expected lists show that it makes no control and
    // is merged into none.
    val script = script(text, "one" to "1", "two" to "2", "three" to "3", "four" to "4", "five" to "five")
    assertEquals(listOf("1" to 1, "2" to 1, "3" to 1, "4" to 1), controls(editor, script, AggregationPolicy.NO_AGGREGATION))
    // Only the first edit stays alone here: "two" and "three" on adjacent lines merge into "2\n3"
    // with two chunks. "4", after the blank lines, stays apart under every policy.
    assertEquals(listOf("1" to 1, "2\n3" to 2, "4" to 1), controls(editor, script, AggregationPolicy.FIRST_CONTROL_SEPARATE))
    assertEquals(listOf("1\n2\n3" to 3, "4" to 1), controls(editor, script, AggregationPolicy.MAXIMAL_AGGREGATION))
  }

  @Test
  fun `drops the edits where the document changed since the prediction and moves those after it`() {
    // The document now differs from the script's text at "two", and from there on it is one
    // character longer.
    val editor = Editor(Document(text.replace("two", "tw0!")))
    val chunks = creator.createControlsFromEditScript(
      script(text, "two" to "2", "three" to "3"), editor, AggregationPolicy.MAXIMAL_AGGREGATION,
    ).map { it.control.chunk }
    assertEquals(listOf("3"), chunks.map { it.newText })
    // The kept chunk's range was moved by that one character, so it still covers "three" in the
    // current document.
    assertEquals("three", editor.document.getText(chunks.single().range))
  }

  @Test
  fun `keeps edits of different declarations apart`() {
    val source = directory.resolve("Numbers.kt").apply { writeText("fun a() = 1\nfun b() = 2\n") }
    // Loaded from the file on disk, so the document belongs to Numbers.kt rather than being bare
    // text.
    val document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByPath(source.path)!!)!!
    val script = script(document.text, "1" to "10", "2" to "20")
    // Even maximal aggregation keeps the edits of a() and b() in two controls, though their lines
    // are adjacent.
    assertEquals(
      listOf("10" to 1, "20" to 1),
      controls(Editor(document), script, AggregationPolicy.MAXIMAL_AGGREGATION),
    )
  }

  @Test
  fun `shows each policy by its name`() {
    val list = javax.swing.JList(AggregationPolicy.entries.toTypedArray())
    val names = (0 until list.model.size).map {
      // The renderer's component is a JLabel whose text is the policy's display name, checked in
      // entries order.
      val cell = AggregationPolicy.LIST_CELL_RENDERER.getListCellRendererComponent(list, list.model.getElementAt(it), it, false, false)
      (cell as javax.swing.JLabel).text
    }
    assertEquals(listOf("No aggregation", "First control separate", "Maximal aggregation"), names)
  }
}
