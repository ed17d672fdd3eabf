package tools

import android.app.PendingIntent

/** These PendingIntent flags with FLAG_MUTABLE or FLAG_IMMUTABLE added, which newer Android requires. */
fun Int.withMutability(mutable: Boolean): Int =
    this or if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE
