package flipboard.gui.section

import flipboard.util.LogChannel

/**
 * Log channel named "paginator", created once at file level and shared.
 */
val paginatorKey: LogChannel = LogChannel.create("paginator")
