// Stand-in for the IDE platform's UsageInfo (com.intellij): one found usage, the element where it is.
package com.intellij.usageView

import com.intellij.psi.PsiElement

class UsageInfo(val element: PsiElement?)
