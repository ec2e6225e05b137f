/*
 * Converts org.json objects into Android Bundles and supplies a shared Gson setup.
 * convertJSONObjectToBundle walks the keys, turns objects found inside arrays into nested Bundles,
 * and hands each value to putAny, which picks the typed Bundle setter by runtime type. Values with
 * no matching branch, such as a JSONObject directly under a key or JSONObject.NULL, fall into the
 * empty else branch and are not stored.
 */
package tech.pritafen.ralrirel.android.utils

import android.os.Bundle
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import app.support.StringTypeAdapter
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

internal class JsonUtils {
    companion object {
        private fun putAny(
            bundle: Bundle,
            key: String,
            value: Any?
        ) {
            when (value) {
                is Double -> bundle.putDouble(key, value)
                is Long -> bundle.putLong(key, value)
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Bundle -> bundle.putBundle(key, value)
                null -> {}
                is Boolean -> bundle.putBoolean(key, value)
                is Float -> bundle.putFloat(key, value)
                is ArrayList<*> -> {
                    // An empty list leaves the key absent from the bundle.
                    if (value.isEmpty()) {
                        return
                    }

                    // Only the first element decides whether the list is stored
                    val first = value[0]
                    when (first) {
                        is Parcelable, is Serializable -> {
                            // A Bundle element is Parcelable, so arrays of objects converted by
                            // convertJSONObjectToBundle reach this branch.
                            bundle.putParcelableArrayList(key, value as ArrayList<Parcelable>?)
                        }
                    }
                }
                else -> {}
            }
        }

        /**
         * Serializes nulls, reads untyped numbers as Long when integral and Double otherwise, and
         * routes Strings through StringTypeAdapter.
         */
        fun getBaseGson(): Gson {
            return GsonBuilder()
                .serializeNulls()
                .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .registerTypeAdapter(String::class.java, StringTypeAdapter())
                .create()
        }

        /**
         * Example: for {"a":1,"b":[{"c":"x"}]}, key a goes to the Int setter, and key b becomes a
         * list holding one Bundle with c set to "x", stored as a parcelable list.
         */
        fun convertJSONObjectToBundle(from: JSONObject): Bundle {
            val toBundle = Bundle()
            val keys = from.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = from[key]
                if (value is JSONArray) {
                    val arrayList = ArrayList<Any>()
                    val length = value.length()
                    for (i in 0..<length) {
                        val item = value[i]
                        if (item is JSONObject) {
                            arrayList.add(convertJSONObjectToBundle(item))
                        } else {
                            arrayList.add(item)
                        }
                    }
                    // Skips empty arrays here; putAny would also ignore them.
                    if (arrayList.size > 0) {
                        putAny(toBundle, key, arrayList)
                    }
                } else {
                    putAny(toBundle, key, value)
                }
            }
            return toBundle
        }
    }
}
