package flipboard.gui.section

/** Told when the data a view shows has changed, so the view shows it again. */
interface RefreshViewCallback {
    fun refreshDataInView()
}
