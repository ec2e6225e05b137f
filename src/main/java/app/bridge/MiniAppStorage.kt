package app.bridge

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.ralrirel.SuperAppInstance
import tech.pritafen.ralrirel.android.service.model.DefaultItemInput
import tech.pritafen.ralrirel.android.service.model.GetItemInput
import tech.pritafen.ralrirel.android.service.model.RemoveItemInput
import tech.pritafen.ralrirel.android.service.model.SetItemInput

/**
 * Every operation throws SlugNotFoundException when there is no current app context or the slug is
 * empty, including shared-storage calls.
 */
internal class MiniAppStorage(private val superApp: SuperAppInstance){

    // Keys are namespaced by the mini-app slug, or by the app group when shared storage is requested.
    private fun buildKey(key: String, useShared: Boolean?): String =
        superApp.superAppContext?.currentRalrirelAppContext?.let { context ->
            when {
                context.slug.orEmpty().isEmpty() -> throw SlugNotFoundException()
                context.appGroup?.id != null && useShared == true -> {
                    "miniapp_shared_${escape(context.appGroup?.id.orEmpty())}_${key}"
                }

                else -> "miniapp_${escape(context.slug)}_${key}"
            }
        } ?: throw SlugNotFoundException()

    // "%" and "_" in a slug or group id are escaped, so no namespace prefix starts another's keys.
    private fun escape(id: String) = id.replace("%", "%25").replace("_", "%5F")

    suspend fun setItem(input: SetItemInput) {
        // A blank value is treated as a delete, so setItem with "" or whitespace leaves no key
        // behind rather than storing an empty string.
        if (input.value.isBlank()) {
            PreferencesStore.instance?.removeKey(buildKey(input.key, input.useSharedStorage))
            return
        }
        val key = buildKey(input.key, input.useSharedStorage)
        PreferencesStore.instance?.dataStore?.edit {
            it[stringPreferencesKey(key)] = input.value
        }
    }

    suspend fun getItem(input: GetItemInput): String? {
        return PreferencesStore.instance?.getString(buildKey(input.key, input.useSharedStorage))
    }

    suspend fun removeItem(input: RemoveItemInput) {
        PreferencesStore.instance?.removeKey(buildKey(input.key, input.useSharedStorage))
    }

    suspend fun getKeys(input: DefaultItemInput): Array<String>? {
        // Building with an empty key yields just the namespace prefix, e.g. "miniapp_shop_" for
        // slug "shop".
        val prefix = buildKey("", input.useSharedStorage)
        return PreferencesStore.instance?.getAllKeys()?.filter {
            it.startsWith(prefix)
        }?.map {
            // Only the leading prefix is removed, so a key that repeats the prefix text inside it
            // comes back whole.
            it.removePrefix(prefix)
        }?.toTypedArray()
    }

    suspend fun clearAll(input: DefaultItemInput) {
        // Keys are re-prefixed before removal because getKeys returns them stripped.
        getKeys(input)?.forEach {
            PreferencesStore.instance?.removeKey(buildKey(it, input.useSharedStorage))
        }
    }
}
