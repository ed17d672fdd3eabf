package json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import flipboard.model.FeedItem
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Type

/**
 * The app's JSON reading and writing, over the one Gson instance the server client uses too.
 */
object JsonSerializer {
    @JvmField
    val gson: Gson = GsonBuilder().registerTypeAdapterFactory(GroupChildLinker).create()

    @JvmStatic
    fun <T> fromJson(json: String?, type: Class<T>): T? = gson.fromJson(json, type)

    fun <T> fromJson(json: String, type: TypeDescriptor<T>): T = gson.fromJson(json, type.type)

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)
}

/** The full (generic) type of a value to read, e.g. `TypeDescriptor<List<String>>()`. */
class TypeDescriptor<T>(val type: Type)

inline fun <reified T> TypeDescriptor(): TypeDescriptor<T> = TypeDescriptor(object : TypeToken<T>() {}.type)

/**
 * Reads values one by one from a stream holding either a JSON array or JSON values written one after another.
 * The stream is closed after the last value.
 */
fun <T> fromJsonStreaming(stream: InputStream, type: Class<T>): Iterator<T> {
    val reader = JsonReader(InputStreamReader(stream, Charsets.UTF_8)).apply { isLenient = true }
    val adapter = JsonSerializer.gson.getAdapter(type)
    return object : Iterator<T> {
        private var started = false
        private var inArray = false
        private var done = false

        override fun hasNext(): Boolean {
            if (done) return false
            if (!started) {
                started = true
                if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                    reader.beginArray()
                    inArray = true
                }
            }
            val more = if (inArray) reader.hasNext() else reader.peek() != JsonToken.END_DOCUMENT
            if (!more) {
                done = true
                reader.close()
            }
            return more
        }

        override fun next(): T {
            if (!hasNext()) throw NoSuchElementException()
            return adapter.read(reader)
        }
    }
}

/** A single-pass Iterable over the remaining values. */
fun <T> Iterator<T>.toIterable(): Iterable<T> = Iterable { this }

/** Gives the children of every parsed group their parentGroup. */
private object GroupChildLinker : TypeAdapterFactory {
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        if (type.rawType != FeedItem::class.java) return null
        val delegate = gson.getDelegateAdapter(this, type)
        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T) = delegate.write(out, value)

            override fun read(reader: JsonReader): T {
                val value = delegate.read(reader)
                (value as FeedItem?)?.let { it.setItems(it.getItems()) }
                return value
            }
        }
    }
}
