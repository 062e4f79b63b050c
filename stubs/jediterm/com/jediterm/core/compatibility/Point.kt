// Stand-in for the jediterm terminal library's Point (com.jediterm): a cell position.
package com.jediterm.core.compatibility

/** Column [x] and row [y] of a terminal cell; rows below 0 lie in the scrollback. */
class Point(var x: Int, var y: Int)
