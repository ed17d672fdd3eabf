package toolkit

object ListJoiner {
    /** One line of text for a list, for logs and error reports. */
    fun join(items: Iterable<*>?): String = items?.joinToString(", ", "[", "]") ?: "null"
}
