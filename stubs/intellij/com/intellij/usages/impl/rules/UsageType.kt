// Stand-in for the IDE platform's usage types (com.intellij): the kinds of usage, and the
// providers that tell a usage's kind. The IDE's language support registers a provider; here it is
// a word-level one, registered with the extension point, that reads the code around the word.
package com.intellij.usages.impl.rules

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.intellij.psi.WordDeclaration
import com.intellij.psi.WordLeaf
import com.intellij.usages.UsageTarget

/** A kind of usage; [toString] gives its name. */
class UsageType(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmField val COMMENT_USAGE = UsageType("Usage in comments")
    @JvmField val LITERAL_USAGE = UsageType("Usage in string constants")
    @JvmField val CLASS_IMPORT = UsageType("Usage in import")
    @JvmField val CLASS_FIELD_DECLARATION = UsageType("Field declaration")
    @JvmField val CLASS_LOCAL_VAR_DECLARATION = UsageType("Local variable declaration")
    @JvmField val CLASS_METHOD_PARAMETER_DECLARATION = UsageType("Parameter declaration")
    @JvmField val CLASS_NEW_OPERATOR = UsageType("New instance creation")
    @JvmField val CLASS_NEW_ARRAY = UsageType("New array creation")
    @JvmField val CLASS_ANONYMOUS_NEW_OPERATOR = UsageType("Anonymous class")
    @JvmField val CLASS_STATIC_MEMBER_ACCESS = UsageType("Access to static members")
    @JvmField val CLASS_INSTANCE_OF = UsageType("Usage in type check")
    @JvmField val CLASS_CAST_TO = UsageType("Usage in cast")
    @JvmField val ANNOTATION = UsageType("Annotation")
    @JvmField val RECURSION = UsageType("Recursive call")
    @JvmField val DELEGATE_TO_SUPER = UsageType("Delegate to super method")
    @JvmField val DELEGATE_TO_ANOTHER_INSTANCE = UsageType("Delegate to another instance method")
    @JvmField val PATTERN = UsageType("Pattern")
    @JvmField val READ = UsageType("Value read")
    @JvmField val WRITE = UsageType("Value write")
    @JvmField val UNCLASSIFIED = UsageType("Unclassified usage")
  }
}

interface UsageTypeProvider {
  @Deprecated("Use UsageTypeProviderEx.getUsageType(element, targets)")
  fun getUsageType(element: PsiElement): UsageType?

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<UsageTypeProvider> =
      ExtensionPointName<UsageTypeProvider>("com.intellij.usageTypeProvider").also {
        it.point.registerExtension(WordUsageTypeProvider)
      }
  }
}

interface UsageTypeProviderEx : UsageTypeProvider {
  fun getUsageType(element: PsiElement, targets: Array<UsageTarget>): UsageType?
}

/** Tells the kind of a word's usage from the code around it and what it refers to. */
private object WordUsageTypeProvider : UsageTypeProviderEx {
  private val ASSIGNMENT = Regex("^\\s*(?:[-+*/%]?=(?!=)|\\+\\+|--)")

  @Deprecated("Use getUsageType(element, targets)")
  override fun getUsageType(element: PsiElement): UsageType? = getUsageType(element, emptyArray())

  /**
   * The targets argument is never read here, while the IDE's language providers check a usage
   * against the search targets; in this stub the kind comes only from the text on the leaf's line
   * and from what its reference resolves to.
   */
  override fun getUsageType(element: PsiElement, targets: Array<UsageTarget>): UsageType? {
    val leaf = element as? WordLeaf ?: return null
    if (leaf.isInString) return UsageType.LITERAL_USAGE
    // A word that is neither in a string nor in code gives null, so this provider never reports
    // COMMENT_USAGE, whereas the IDE gives usages in comments that kind.
    if (!leaf.isCode) return null
    val text = leaf.containingFile.text
    val lineStart = text.lastIndexOf('\n', leaf.textRange.startOffset - 1) + 1
    val before = text.substring(lineStart, leaf.textRange.startOffset)
    val after = text.substring(leaf.textRange.endOffset).substringBefore('\n')
    val target = leaf.reference?.resolve() as? WordDeclaration
    val enclosing = generateSequence(leaf.parent as? WordDeclaration) { it.parent as? WordDeclaration }.firstOrNull()
    return when {
      before.trimStart().startsWith("import ") -> UsageType.CLASS_IMPORT
      before.endsWith("@") -> UsageType.ANNOTATION
      Regex("\\bnew\\s+$").containsMatchIn(before) -> if (after.trimStart().startsWith("[")) UsageType.CLASS_NEW_ARRAY else UsageType.CLASS_NEW_OPERATOR
      Regex("(?:\\bis|\\binstanceof)\\s+$").containsMatchIn(before) -> UsageType.CLASS_INSTANCE_OF
      Regex("\\bas\\??\\s+$").containsMatchIn(before) -> UsageType.CLASS_CAST_TO
      Regex(":\\s*$").containsMatchIn(before) && Regex("\\b(?:val|var)\\s").containsMatchIn(before) ->
        if (enclosing?.isFunction == true && enclosing.textOffset < lineStart) UsageType.CLASS_LOCAL_VAR_DECLARATION
        else UsageType.CLASS_FIELD_DECLARATION
      Regex("[(,]\\s*\\w+\\s*:\\s*$").containsMatchIn(before) -> UsageType.CLASS_METHOD_PARAMETER_DECLARATION
      target?.isClass == true && after.trimStart().startsWith("(") -> UsageType.CLASS_NEW_OPERATOR
      target?.isFunction == true && target == enclosing -> UsageType.RECURSION
      target != null && !target.isClass && !target.isFunction ->
        if (ASSIGNMENT.containsMatchIn(after)) UsageType.WRITE else UsageType.READ
      else -> UsageType.UNCLASSIFIED
    }
  }
}
