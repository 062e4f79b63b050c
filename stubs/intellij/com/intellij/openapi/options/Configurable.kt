// Stand-in for the IDE platform's Configurable (com.intellij): one page of the settings dialog.
package com.intellij.openapi.options

interface Configurable
