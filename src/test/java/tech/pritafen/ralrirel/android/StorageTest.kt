/*
 * Checks the storage bridge calls through several running mini-apps on one process, using the
 * "resolve ..." text each call answers the page with. Keys written without useSharedStorage belong
 * to the writing app's slug. Shared keys are visible to apps of the same group, which is why
 * wallet sees the theme savings wrote. Clearing, removing and blank values are traced through the
 * key lists that follow. The raw preferences file is read once to check how keys are named on
 * disk.
 */
package tech.pritafen.ralrirel.android

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.pritafen.ralrirel.android.MiniAppHost.configured
import tech.pritafen.ralrirel.android.MiniAppHost.failure
import tech.pritafen.ralrirel.android.MiniAppHost.run
import tech.pritafen.ralrirel.android.service.model.GetItemInput

@RunWith(RobolectricTestRunner::class)
class StorageTest {

    @Test
    fun appsKeepTheirOwnKeysAndShareTheirGroupsKeys() {
        val savings = run(configured(), slug = "savings")
        val wallet = run(configured(), slug = "wallet")
        val shop = run(configured(), slug = "shop")

        // A write returns no value, so it resolves with an empty object.
        assertEquals("resolve {}", savings.answer("storageSetItem", """{"key":"token","value":"abc"}"""))
        assertEquals("resolve {}", savings.answer("storageSetItem", """{"key":"theme","value":"dark","useSharedStorage":true}"""))
        // Shop's shared write does not reach the savings/wallet group: wallet still reads "dark"
        // afterwards, and shop's own key list shows "theme".
        shop.answer("storageSetItem", """{"key":"theme","value":"light","useSharedStorage":true}""")
        assertEquals("resolve \"abc\"", savings.answer("storageGetItem", """{"key":"token"}"""))
        assertEquals("resolve null", wallet.answer("storageGetItem", """{"key":"token"}"""))
        assertEquals("resolve \"dark\"", wallet.answer("storageGetItem", """{"key":"theme","useSharedStorage":true}"""))
        assertEquals("resolve [\"theme\"]", shop.answer("storageKeys"))
        assertEquals("resolve [\"token\"]", savings.answer("storageKeys"))
        assertEquals("resolve [\"theme\"]", wallet.answer("storageKeys", """{"useSharedStorage":true}"""))
        // The file is read as raw bytes, so the check only shows that the savings key is stored
        // under the name miniapp_savings_token next to its value.
        val file = String(File(MiniAppHost.app.noBackupFilesDir, "ralrirel.preferences_pb").readBytes())
        assertTrue(file, file.contains("miniapp_savings_token") && file.contains("abc"))

        // A value of only spaces still resolves. The later key list comes back empty, which shows
        // that this write removed "token".
        assertEquals("resolve {}", savings.answer("storageSetItem", """{"key":"token","value":"  "}"""))
        savings.answer("storageSetItem", """{"key":"pin","value":"1"}""")
        assertEquals("resolve {}", savings.answer("storageRemoveItem", """{"key":"pin"}"""))
        assertEquals("resolve []", savings.answer("storageKeys"))
        savings.answer("storageSetItem", """{"key":"pin","value":"2"}""")
        // Wallet clears the shared storage. The theme savings wrote there disappears, but savings'
        // own "pin" and shop's "theme" stay.
        wallet.answer("storageClear", """{"useSharedStorage":true}""")
        assertEquals("resolve null", savings.answer("storageGetItem", """{"key":"theme","useSharedStorage":true}"""))
        assertEquals("resolve [\"pin\"]", savings.answer("storageKeys"))
        assertEquals("resolve [\"theme\"]", shop.answer("storageKeys"))

        // an app whose slug starts with another's slug and "_" keeps its keys to itself
        val deals = run(configured(), slug = "shop_deals")
        deals.answer("storageSetItem", """{"key":"coupon","value":"x"}""")
        // Clearing "shop" must not match stored names of "shop_deals", even though "miniapp_shop_"
        // is a prefix of "miniapp_shop_deals_coupon".
        shop.answer("storageClear")
        assertEquals("resolve [\"coupon\"]", deals.answer("storageKeys"))
    }

    @Test
    fun storageWithoutARunningAppIsRefused() {
        val machine = configured()
        // With no app running there is no slug to put in front of the key, so the service fails
        // with slugNotFound instead of reading.
        assertEquals("Ralrirel.StorageServiceError.slugNotFound",
            failure { machine.superApp.superAppService.storageGetItem(GetItemInput("token")) })
    }
}
