/*
 * Stand-in for androidx.security.crypto's MasterKey (not served by the registries here). The phone's
 * keystore is a device: this keeps the master AES-GCM key in a private preferences file instead.
 */
package androidx.security.crypto

import android.content.Context
import com.google.crypto.tink.Aead
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.TinkJsonProtoKeysetFormat
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.aead.PredefinedAeadParameters

/**
 * Loads or creates an AES-GCM keyset kept unencrypted in private preferences, unlike androidx,
 * whose master key lives in the Android Keystore. setKeyScheme is ignored.
 */
class MasterKey private constructor(internal val aead: Aead) {
    enum class KeyScheme { AES256_GCM }

    class Builder(private val context: Context) {
        fun setKeyScheme(scheme: KeyScheme) = this

        fun build(): MasterKey {
            AeadConfig.register()
            val store = context.getSharedPreferences("master_key_stand_in", Context.MODE_PRIVATE)
            val saved = store.getString("keyset", null)
            val handle = if (saved != null) {
                TinkJsonProtoKeysetFormat.parseKeyset(saved, InsecureSecretKeyAccess.get())
            } else {
                KeysetHandle.generateNew(PredefinedAeadParameters.AES256_GCM).also {
                    store.edit().putString("keyset",
                        TinkJsonProtoKeysetFormat.serializeKeyset(it, InsecureSecretKeyAccess.get())).commit()
                }
            }
            return MasterKey(handle.getPrimitive(RegistryConfiguration.get(), Aead::class.java))
        }
    }
}
