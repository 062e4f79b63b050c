// Stand-in for the IDE platform's DataManager (com.intellij): the data context of a component is
// what it and the components around it offer, the nearest first.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import java.awt.Component

class DataManager private constructor() {
  fun getDataContext(component: Component): DataContext = DataContext { dataId ->
    generateSequence(component) { it.parent }
      .filterIsInstance<DataProvider>()
      .firstNotNullOfOrNull { it.getData(dataId) }
  }

  companion object {
    private val instance = DataManager()

    @JvmStatic fun getInstance(): DataManager = instance
  }
}
