/*
 * Builds and holds the app-wide services: preferences, a User, a network checker, and a Retrofit
 * client for SocialService whose requests get the current user id put into the path. start syncs
 * the user and loads the remote config on an io thread. Several properties read the device or
 * RemoteConfig.instance() afresh on each access instead of caching. The companion's instance must
 * be assigned before any code reads it.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import flipboard.app.R
import flipboard.gui.section.PageTemplates
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import helpers.logNonFatal
import io.reactivex.Observable
import json.JsonSerializer
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Collections
import java.util.Locale

/**
 * The app's services in one place: the signed-in [user], the server client [flap], preferences, the device's
 * traits and the main/background threads. [FlipboardApplication][flipboard.app.FlipboardApplication] creates it.
 */
class FlipboardManager(val appContext: Context) {
    val resources: Resources get() = appContext.resources
    val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext)
    val gson = JsonSerializer.gson
    /**
     * Starts with uid "0". The interceptor reads user.uid at request time, so whatever uid the
     * user holds then is what fills {uid}.
     */
    val user = User("0")
    val crashInfo = CrashInfo()
    val networkManager = NetworkManager()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The API server's address: the `api_base_url` preference, else the `flipboard.api.baseUrl` property, else the resource. */
    val baseUrl: String = sharedPreferences.getString("api_base_url", null)
        ?: System.getProperty("flipboard.api.baseUrl") ?: appContext.getString(R.string.api_base_url)

    /** The server's endpoints; `{uid}` in a path is the current user's id. */
    val flap: SocialService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            // OkHttp keeps braces in a path percent-encoded, so the encoded %7Buid%7D is matched
            // and every occurrence is replaced. For example, /users/%7Buid%7D/feed becomes
            // /users/0/feed while uid is "0".
            val url = request.url.toString().replace("%7Buid%7D", user.uid)
            chain.proceed(request.newBuilder().url(url).build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        .build()
        .create(SocialService::class.java)

    val apiClient = ApiClient(flap)

    class CrashInfo {
        // A synchronized list, so breadcrumbs can be appended from any thread; iterating it still
        // needs a lock on the list itself.
        val breadcrumbs: MutableList<String> = Collections.synchronizedList(ArrayList())
    }

    inner class NetworkManager {
        private val connectivity get() = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        fun isConnected() = connectivity.activeNetworkInfo?.isConnected == true

        fun isMobileConnected() = connectivity.activeNetworkInfo?.let { it.isConnected && it.type == ConnectivityManager.TYPE_MOBILE } == true
    }

    /** Reads the server's config.json into [RemoteConfig] and the account into [user]; call once [instance] is set. */
    fun start() {
        // user.sync is called before the config request is made. A null body makes !! throw, and
        // that, like a network or parse failure, is only logged. In those cases RemoteConfig keeps
        // its earlier values.
        user.sync()
        Observable.fromCallable {
            // The last two arguments send the bare language (e.g. en) and the full locale (e.g.
            // en_US).
            flap.getStaticFile("config.json", null, null, Locale.getDefault().language, Locale.getDefault().toString()).execute().body()!!
                .charStream().use { gson.fromJson(it, RemoteConfig::class.java) }
        }
            .subscribeOn(Schedulers.io())
            .subscribe({ RemoteConfig.set(it) }, { logNonFatal(it, "config") })
    }

    val experiments: RemoteConfig get() = RemoteConfig.instance()
    /**
     * Templates are loaded from resources on every access, so each getSectionPageTemplate call
     * loads them again.
     */
    val sectionPageTemplates: List<SectionPageTemplate> get() = PageTemplates.load(resources)

    fun getSectionPageTemplate(name: String?) = sectionPageTemplates.firstOrNull { it.name == name }

    fun getConfigService(id: String?): ConfigService? = RemoteConfig.instance().services?.firstOrNull { it.id == id }

    /** Sections of another service open only with that service's account. */
    fun requiresServiceLogin(service: String?) = service != null && service != "flipboard" && getConfigService(service) != null

    /**
     * The cut-off is 600dp of smallest width. A 411dp phone is a handset in either orientation; a
     * 600dp device is a tablet in both.
     */
    val isTablet: Boolean get() = resources.configuration.smallestScreenWidthDp >= 600
    val isMobileNetworkConnected: Boolean get() = networkManager.isMobileConnected()
    @Volatile
    var isInteractionBlocked = false

    /**
     * Infix and binds tighter than !=, so this tests the FLAG_DEBUGGABLE bit of the application
     * flags.
     */
    fun isDebugMenuEnabled() = appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    fun isLayoutDensityFixed() = isTablet
    fun lessLikeThisEnabled() = RemoteConfig.instance().enableLessLikeThis
    fun boardsEnabled() = RemoteConfig.instance().enableBoards
    /**
     * Uses the system animator duration scale, default 1 when unset. Any scale other than 0, e.g.
     * 0.5, counts as enabled.
     */
    fun areAnimationsEnabled() =
        Settings.Global.getFloat(appContext.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f

    val isFirstLaunch: Boolean get() = !sharedPreferences.getBoolean("first_launch_done", false)

    fun completeFirstLaunch() = sharedPreferences.edit().putBoolean("first_launch_done", true).apply()

    fun postOnMainThread(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    fun postOnBackgroundThread(runnable: Runnable) {
        Schedulers.io().scheduleDirect(runnable)
    }

    /** The items' commentary (counts, metrics), one callback per item, on a background thread. */
    fun fetchCommentary(ids: List<String>, callback: (CommentaryResult.Item<FeedItem>) -> Unit) {
        // A null items list yields no callback. A failure is only logged, so callback never hears
        // of errors.
        flap.getCommentary(ids, false)
            .subscribeOn(Schedulers.io())
            .subscribe({ result -> result.items.orEmpty().forEach(callback) }, { logNonFatal(it, "commentary") })
    }

    companion object {
        /**
         * Reading instance before it is assigned throws UninitializedPropertyAccessException.
         * Section, SectionFetcher and AdManager all reach services through it.
         */
        @JvmStatic
        lateinit var instance: FlipboardManager
    }
}
