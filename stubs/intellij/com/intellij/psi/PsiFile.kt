// Stand-in for the IDE platform's PsiFile (com.intellij): a word-level tree of a text file, built
// from the file's document. Declarations are found by their keywords (class, fun, val, def, ...,
// Java members, XML tags with a name attribute) with their doc comments and bodies; comments and
// strings by the file type's syntax; every word is a leaf, and a word outside comments and strings
// refers to the visible declaration of that name in the file, else in the project.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

/** Gives the virtual file a PSI file was built from. */
class FileViewProvider internal constructor(val virtualFile: VirtualFile)

class PsiFile internal constructor(val project: Project, virtualFile: VirtualFile, override val text: String) : PsiElement {
  val viewProvider = FileViewProvider(virtualFile)
  val virtualFile: VirtualFile get() = viewProvider.virtualFile
  val name: String get() = virtualFile.name
  override val parent: PsiElement? get() = null
  override val containingFile: PsiFile get() = this
  override val textRange = TextRange(0, text.length)

  /** Declarations, in the order they start. */
  internal val declarations: List<WordDeclaration>
  private val leaves: List<WordLeaf>

  init {
    val syntax = WordSyntax.of(name)
    val (comments, strings) = syntax.scan(text)
    val hidden = { offset: Int -> (comments + strings).any { offset >= it.startOffset && offset < it.endOffset } }
    declarations = syntax.declarations(this, hidden).sortedBy { it.textRange.startOffset }
    // Each element's parent is the innermost declaration around it.
    val scopes = mutableListOf<WordDeclaration>()
    fun parentAt(offset: Int, end: Int = offset + 1): PsiElement =
      scopes.lastOrNull { offset >= it.textRange.startOffset && end <= it.textRange.endOffset } ?: this
    for (declaration in declarations) {
      declaration.parent = parentAt(declaration.textRange.startOffset, declaration.textRange.endOffset)
      scopes += declaration
    }
    val commentElements = comments.map { WordComment(this, it, parentAt(it.startOffset, it.endOffset)) }
    leaves = WORD.findAll(text).map { match ->
      val start = match.range.first
      val comment = commentElements.firstOrNull { start >= it.textRange.startOffset && start < it.textRange.endOffset }
      val declaration = declarations.firstOrNull { it.textOffset == start }
      WordLeaf(
        this, TextRange(start, match.range.last + 1), comment ?: declaration ?: parentAt(start),
        isCode = comment == null && declaration == null && strings.none { start >= it.startOffset && start < it.endOffset },
      )
    }.toList()
  }

  override val children: Array<PsiElement> get() = declarations.filter { it.parent === this }.toTypedArray()

  /** The word (or, between words, nothing) at [offset]. */
  fun findElementAt(offset: Int): PsiElement? = leaves.firstOrNull { offset >= it.textRange.startOffset && offset < it.textRange.endOffset }

  fun findReferenceAt(offset: Int): PsiReference? = (findElementAt(offset) as? WordLeaf)?.reference

  /** The words of this file with the text [word]. */
  internal fun leavesNamed(word: String): List<WordLeaf> = leaves.filter { it.word == word }

  /** The package the file declares (Kotlin, Java, Groovy), or "". */
  internal val packageName: String by lazy { PACKAGE.find(text)?.groupValues?.get(1) ?: "" }

  /** The names this file imports, such as "a.b.Name". */
  internal val imports: Set<String> by lazy { IMPORT.findAll(text).map { it.groupValues[1] }.toSet() }

  override fun toString() = "PsiFile:$name"

  private companion object {
    val WORD = Regex("(?<![A-Za-z0-9_])[A-Za-z_][A-Za-z0-9_]*")
    val PACKAGE = Regex("^\\s*package\\s+([\\w.]+)", RegexOption.MULTILINE)
    val IMPORT = Regex("^\\s*import\\s+(?:static\\s+)?([\\w.]+)", RegexOption.MULTILINE)
  }
}

/** A declaration: its [kind] is the keyword (class, fun, val, ...), "method"/"field" in Java, or the XML tag. */
internal class WordDeclaration(
  override val containingFile: PsiFile,
  val kind: String,
  override val name: String,
  override val textOffset: Int,
  override val textRange: TextRange,
) : PsiNamedElement {
  override lateinit var parent: PsiElement
  override val children: Array<PsiElement> get() = containingFile.declarations.filter { it.parent === this }.toTypedArray()

  val isFunction: Boolean get() = kind in FUNCTION_KINDS
  val isClass: Boolean get() = kind in CLASS_KINDS

  /** Declared inside a function body, so not visible from elsewhere. */
  val isLocal: Boolean get() = generateSequence(parent as? WordDeclaration) { it.parent as? WordDeclaration }.any { it.isFunction }

  override fun toString() = "$kind $name"

  companion object {
    val FUNCTION_KINDS = setOf("fun", "def", "func", "function", "method")
    val CLASS_KINDS = setOf("class", "interface", "object", "enum", "record", "struct", "trait")
  }
}

internal class WordComment(override val containingFile: PsiFile, override val textRange: TextRange, override val parent: PsiElement) : PsiComment

/** A word; in code (outside comments, strings and declaration names) it refers to a declaration. */
internal class WordLeaf(
  override val containingFile: PsiFile,
  override val textRange: TextRange,
  override val parent: PsiElement,
  val isCode: Boolean,
) : PsiElement {
  val word: String get() = containingFile.text.substring(textRange.startOffset, textRange.endOffset)
  val isInString: Boolean get() = !isCode && parent !is PsiComment && (parent as? WordDeclaration)?.textOffset != textRange.startOffset

  val reference: PsiReference? get() = if (isCode) WordReference(this) else null

  override fun toString() = "word $word"
}

/**
 * Resolves a word to the declaration of its name that is visible where it stands (the innermost
 * enclosing scope of the file), else to a non-local declaration elsewhere in the project: a class
 * member after a '.', else a top-level one, preferring one the file imports, then one of its package.
 */
internal class WordReference(override val element: WordLeaf) : PsiReference {
  override fun resolve(): PsiElement? {
    val file = element.containingFile
    val offset = element.textRange.startOffset
    file.declarations
      .filter { it.name == element.word && it.parent.textRange.let { scope -> offset >= scope.startOffset && offset < scope.endOffset } }
      .maxByOrNull { it.parent.textRange.startOffset }
      ?.let { return it }
    // After a '.', the word names a member of a class; else a top-level declaration or a class.
    val qualified = file.text.substring(0, offset).trimEnd().endsWith(".")
    val candidates = PsiManager.getInstance(file.project).projectDeclarations(element.word).filter { !it.isLocal }
    val pool = candidates.filter { ((it.parent as? WordDeclaration)?.isClass == true) == qualified }.ifEmpty { candidates }
    return pool.firstOrNull { declaration -> qualifiedName(declaration).let { name -> file.imports.any { name == it || name.startsWith("$it.") } } }
      ?: pool.firstOrNull { it.containingFile.packageName == file.packageName }
      ?: pool.firstOrNull()
  }

  /** The package, the enclosing declarations and the name, joined by '.'. */
  private fun qualifiedName(declaration: WordDeclaration): String =
    (listOf(declaration.containingFile.packageName) + generateSequence(declaration) { it.parent as? WordDeclaration }.toList().reversed().map { it.name })
      .filter { it.isNotEmpty() }.joinToString(".")
}

/** How a kind of file writes comments, strings and declarations. */
private class WordSyntax(
  val lineComment: String?,
  val blockComment: Pair<String, String>?,
  val quotes: String,
  val declarationPatterns: List<Regex>,
  val isXml: Boolean = false,
  val indentBlocks: Boolean = false,
) {
  /** The comment ranges and the string ranges of [text]. */
  fun scan(text: String): Pair<List<TextRange>, List<TextRange>> {
    val comments = mutableListOf<TextRange>()
    val strings = mutableListOf<TextRange>()
    var i = 0
    while (i < text.length) {
      val c = text[i]
      val end = when {
        lineComment != null && text.startsWith(lineComment, i) ->
          text.indexOf('\n', i).let { if (it < 0) text.length else it }.also { comments += TextRange(i, it) }
        blockComment != null && text.startsWith(blockComment.first, i) ->
          text.indexOf(blockComment.second, i + blockComment.first.length)
            .let { if (it < 0) text.length else it + blockComment.second.length }.also { comments += TextRange(i, it) }
        c in quotes -> stringEnd(text, i).also { strings += TextRange(i, it) }
        else -> i + 1
      }
      i = end
    }
    return comments to strings
  }

  private fun stringEnd(text: String, start: Int): Int {
    val quote = text[start]
    if (text.startsWith("$quote$quote$quote", start)) {
      return text.indexOf("$quote$quote$quote", start + 3).let { if (it < 0) text.length else it + 3 }
    }
    var i = start + 1
    while (i < text.length && text[i] != quote && text[i] != '\n') i += if (text[i] == '\\') 2 else 1
    return minOf(i + 1, text.length)
  }

  /** The declarations of [file], leaving out those that start in a comment or string ([hidden]). */
  fun declarations(file: PsiFile, hidden: (Int) -> Boolean): List<WordDeclaration> {
    val text = file.text
    return declarationPatterns.flatMap { pattern ->
      pattern.findAll(text).mapNotNull { match ->
        val group = { group: String -> runCatching { match.groups[group] }.getOrNull() }
        val kind = group("kind")?.value ?: "method".takeIf { group("params") != null } ?: "field"
        val name = group("name")!!
        val keyword = group("kind")?.range?.first ?: group("type")?.range?.first ?: match.range.first
        if (hidden(keyword) || name.value in KEYWORDS || group("type")?.value in KEYWORDS) return@mapNotNull null
        val range = if (isXml) xmlRange(text, match.range.first, kind) else codeRange(text, keyword, name.range.last + 1)
        WordDeclaration(file, kind, name.value, name.range.first, range)
      }.toList()
    }.distinctBy { it.textOffset }
  }

  private fun xmlRange(text: String, start: Int, tag: String): TextRange {
    val openEnd = text.indexOf('>', start).let { if (it < 0) text.length else it + 1 }
    if (text[openEnd - 1] == '>' && text[openEnd - 2] == '/') return TextRange(start, openEnd)
    return TextRange(start, text.indexOf("</$tag", openEnd).let { if (it < 0) openEnd else text.indexOf('>', it) + 1 })
  }

  /**
   * From the start of the declaration's line, and the doc comment and annotation lines right above
   * it, to the end of its body: the brace that closes its first block, else the end of its statement
   * (a line that neither ends in an operator nor is followed by a continuation).
   */
  private fun codeRange(text: String, keyword: Int, nameEnd: Int): TextRange {
    var start = text.lastIndexOf('\n', keyword - 1) + 1
    // Only modifiers may stand before the keyword on its line, else the declaration starts at it.
    if (!MODIFIERS.matches(text.substring(start, keyword))) return statementRange(text, keyword, nameEnd)
    while (start > 0) {
      val previousStart = text.lastIndexOf('\n', start - 2) + 1
      val previous = text.substring(previousStart, start).trim()
      if (ANNOTATION.matches(previous) || previous.endsWith("*/") || previous.startsWith("*") || previous.startsWith("/**")) {
        start = previousStart
      } else {
        break
      }
    }
    return statementRange(text, start, nameEnd)
  }

  private fun statementRange(text: String, start: Int, nameEnd: Int): TextRange {
    if (indentBlocks) return indentRange(text, start)
    var depth = 0
    var i = nameEnd
    while (i < text.length) {
      when (text[i]) {
        '(', '[' -> depth++
        // Closing a bracket it did not open ends a declaration inside a parameter list.
        ')', ']', '}' -> if (depth > 0) depth-- else return TextRange(start, i)
        ',' -> if (depth == 0) return TextRange(start, i)
        '"', '\'' -> i = stringEnd(text, i) - 1
        ';' -> if (depth == 0) return TextRange(start, i + 1)
        '{' -> if (depth == 0) return TextRange(start, blockEnd(text, i))
        '\n' -> if (depth == 0 && !continues(text, i)) return TextRange(start, i)
      }
      i++
    }
    return TextRange(start, text.length)
  }

  /** A header line and the lines below it that are blank or indented deeper (Python, YAML). */
  private fun indentRange(text: String, start: Int): TextRange {
    val lineStart = text.lastIndexOf('\n', start - 1) + 1
    val indent = text.substring(lineStart).takeWhile { it == ' ' || it == '\t' }.length
    var end = text.indexOf('\n', start).let { if (it < 0) return TextRange(start, text.length) else it }
    while (end < text.length) {
      val next = text.indexOf('\n', end + 1).let { if (it < 0) text.length else it }
      val line = text.substring(end + 1, next)
      if (line.isNotBlank() && line.takeWhile { it == ' ' || it == '\t' }.length <= indent) break
      end = next
    }
    return TextRange(start, text.substring(0, end).trimEnd().length)
  }

  private fun continues(text: String, newline: Int): Boolean {
    val line = text.substring(text.lastIndexOf('\n', newline - 1) + 1, newline).substringBefore("//").trimEnd()
    val next = text.substring(newline + 1).trimStart()
    return line.endsWith("=") || line.endsWith(",") || line.endsWith(":") || line.endsWith("->") ||
      next.startsWith("{") || next.startsWith(":") || next.startsWith(".") || next.startsWith("=") || next.startsWith("where ")
  }

  private fun blockEnd(text: String, open: Int): Int {
    var depth = 0
    var i = open
    while (i < text.length) {
      when (text[i]) {
        '{' -> depth++
        '}' -> if (--depth == 0) return i + 1
        '"', '\'' -> i = stringEnd(text, i) - 1
        '/' -> if (text.startsWith("//", i)) i = text.indexOf('\n', i).let { if (it < 0) text.length else it }
          else if (text.startsWith("/*", i)) i = text.indexOf("*/", i).let { if (it < 0) text.length else it + 1 }
      }
      i++
    }
    return text.length
  }

  companion object {
    private const val ID = "[A-Za-z_][A-Za-z0-9_]*"
    private val ANNOTATION = Regex("@[\\w.]+(?:\\(.*\\))?")
    private val MODIFIERS = Regex("\\s*(?:@$ID(?:\\([^)]*\\))?\\s+|[a-z]+\\s+)*")
    private val KEYWORDS = setOf(
      "class", "interface", "object", "fun", "val", "var", "return", "new", "throw", "else", "case", "import", "package",
      "in", "is", "as", "if", "when", "for", "while", "do", "yield", "goto",
    )
    private val CODE = Regex(
      "\\b(?<kind>class|interface|object|enum(?!\\s+class\\b)|record|struct|trait|fun(?!\\s+interface\\b)|def|func|function|" +
        "val|var|let|const(?!\\s+va[lr]\\b)|typealias)\\s+(?:<[^>\\n]*>\\s*)?(?:$ID(?:<[^>\\n]*>)?\\??\\.)?(?<name>$ID)"
    )
    private val JAVA_METHOD = Regex(
      "^[ \\t]*(?:(?:public|protected|private|static|final|abstract|synchronized|native|default)\\s+)*(?:<[^>\\n]+>\\s+)?" +
        "(?<type>$ID)(?:\\.$ID)*(?:<[^>\\n]*>)?(?:\\[])*\\s+(?<name>$ID)\\s*(?<params>\\()",
      RegexOption.MULTILINE,
    )
    private val JAVA_FIELD = Regex(
      "^[ \\t]*(?:(?:public|protected|private|static|final|volatile|transient)\\s+)+(?<type>$ID)(?:\\.$ID)*(?:<[^>\\n]*>)?" +
        "(?:\\[])*\\s+(?<name>$ID)\\s*[=;]",
      RegexOption.MULTILINE,
    )
    private val XML = Regex("<(?<kind>[\\w.:-]+)\\b[^>]*?\\bname\\s*=\\s*\"(?<name>[^\"]+)\"")

    fun of(fileName: String): WordSyntax = when (fileName.substringAfterLast('.', "").lowercase()) {
      "xml", "html", "htm", "svg" -> WordSyntax(null, "<!--" to "-->", "", listOf(XML), isXml = true)
      "java" -> WordSyntax("//", "/*" to "*/", "\"'", listOf(CODE, JAVA_METHOD, JAVA_FIELD))
      "py", "sh", "bash", "rb", "yml", "yaml", "toml" -> WordSyntax("#", null, "\"'", listOf(CODE), indentBlocks = true)
      "md", "txt", "properties", "" -> WordSyntax(null, null, "", emptyList())
      else -> WordSyntax("//", "/*" to "*/", "\"'`", listOf(CODE))
    }
  }
}
