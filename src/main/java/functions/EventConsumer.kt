package functions

import io.reactivex.functions.Consumer

/** Takes each event of an event stream; subscribe it to the stream. */
interface EventConsumer<T : Any> : Consumer<T>
