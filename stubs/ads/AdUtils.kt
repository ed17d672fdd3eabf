// Stands in for the ad SDK's ad-unit registry: without the SDK an ad unit is just the section's ad
// hint that carries request key-values ("kvs"); no ad is ever requested with them.
package ads

object AdUtils {
    /** The first hint with key-values, or null when the section has none. */
    fun findAdUnit(adHints: List<Map<String, Any?>>): AdUnit? {
        @Suppress("UNCHECKED_CAST")
        val hint = adHints.firstOrNull { it["kvs"] is Map<*, *> } as? MutableMap<String, Any?>
        return hint?.let { AdUnit(it) }
    }

    class AdUnit(private val hint: MutableMap<String, Any?>) {
        @Suppress("UNCHECKED_CAST")
        fun getKvs(): Map<String, Any?>? = hint["kvs"] as? Map<String, Any?>

        fun setKvs(kvs: Map<String, Any?>) {
            hint["kvs"] = kvs
        }
    }
}
