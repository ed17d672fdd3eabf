package social

/** The ids of the services items come from. */
enum class SocialService { flipboard }
