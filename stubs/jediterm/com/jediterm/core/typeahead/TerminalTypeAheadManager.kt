// Stand-in for the jediterm terminal library's type-ahead (com.jediterm): the terminal shows typed
// keys only once the program echoes them, so nothing is predicted here.
package com.jediterm.core.typeahead

/** What the type-ahead predictions would be drawn into. */
interface TypeAheadTerminalModel

/** Would draw predicted keys into its model; predicts none. */
class TerminalTypeAheadManager(@Suppress("UNUSED_PARAMETER") model: TypeAheadTerminalModel)
