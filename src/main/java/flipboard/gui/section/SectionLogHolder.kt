/*
 * Creates one top-level LogChannel named section_view_fragment for shared use.
 */
package flipboard.gui.section

import flipboard.util.LogChannel as Log

val sectionViewFragmentLog: Log = Log.create("section_view_fragment")
