/*
 * Gathers placeholder, circle-crop and url settings on a Request and applies them in a single Coil
 * load when into is called. Each with call starts a Request with fresh settings.
 */
package flipboard.util

import android.content.Context
import android.widget.ImageView
import androidx.annotation.DrawableRes
import coil.imageLoader
import coil.load
import coil.transform.CircleCropTransformation
import com.flipboard.data.models.ValidImage
import flipboard.model.Image

/**
 * Fluent image requests handed on to Coil: `ImageLoader.with(context).placeholder(res).load(image).into(view)`.
 */
object ImageLoader {
    @JvmStatic
    fun with(context: Context) = Request(context)

    class Request(private val context: Context) {
        // 0 means no placeholder, which is what into checks for.
        @DrawableRes
        private var placeholder = 0
        private var circleCrop = false
        private var url: String? = null

        fun placeholder(@DrawableRes res: Int) = apply { placeholder = res }

        fun noPlaceholder() = apply { placeholder = 0 }

        fun circleCrop() = apply { circleCrop = true }

        // A null image leaves the url null.
        fun load(image: Image?) = apply { url = image?.bestUrl }

        fun loadUrl(image: ValidImage) = apply { url = image.url }

        /**
         * Without a url the view shows the placeholder, or nothing when there is none.
         */
        fun into(target: ImageView) {
            target.load(url, context.imageLoader) {
                // The same drawable covers loading, a failed load and a null url.
                if (placeholder != 0) {
                    placeholder(placeholder)
                    error(placeholder)
                    fallback(placeholder)
                }
                if (circleCrop) {
                    transformations(CircleCropTransformation())
                }
            }
        }
    }
}
