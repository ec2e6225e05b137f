/*
 * Gives the two scroll directions, which Gson reads and writes as lowercase strings.
 */
package tech.pritafen.ralrirel.android.service.model

import com.google.gson.annotations.SerializedName

enum class ScrollDirection {
    @SerializedName("up")
    UP,

    @SerializedName("down")
    DOWN
}
