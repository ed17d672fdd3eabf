package flipboard.service

/** Callbacks of the server calls that answer with a plain result. */
object Flap {
    interface TypedResultObserver<T> {
        fun notifySuccess(result: T)
        fun notifyFailure(errorMessage: String?)
    }
}

object FlapRequests {
    /** A request whose service needs its account signed in again. */
    interface ResultObserver<T> {
        fun launchServiceLogin(service: String, from: String)
    }
}
