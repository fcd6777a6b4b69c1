/*
 * Stand-in for androidx.security.crypto's EncryptedSharedPreferences (not served by the registries
 * here), handing on to Tink: key names are encrypted deterministically with AES-SIV and values with
 * AES-GCM, both keysets stored in the file itself, encrypted under the master key. String values
 * only, as the app stores.
 */
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.crypto.tink.Aead
import com.google.crypto.tink.DeterministicAead
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.Parameters
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.TinkJsonProtoKeysetFormat
import com.google.crypto.tink.aead.PredefinedAeadParameters
import com.google.crypto.tink.daead.DeterministicAeadConfig
import com.google.crypto.tink.daead.PredefinedDeterministicAeadParameters

/**
 * Stores strings only. Each key name is encrypted with AES-SIV using the file name as associated
 * data, and each value is encrypted with AES-GCM bound to its encrypted key. Both keysets are
 * saved, encrypted under the master key, inside the same file. Unlike androidx, the other typed
 * getters and putters, getAll, contains, clear and listener registration all throw
 * UnsupportedOperationException here.
 */
class EncryptedSharedPreferences private constructor(
    private val file: SharedPreferences,
    private val name: ByteArray,
    private val keys: DeterministicAead,
    private val values: Aead,
) : SharedPreferences {

    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    companion object {
        private const val KEY_KEYSET = "__key_keyset__"
        private const val VALUE_KEYSET = "__value_keyset__"

        @JvmStatic
        fun create(
            context: Context, fileName: String, masterKey: MasterKey,
            keyScheme: PrefKeyEncryptionScheme, valueScheme: PrefValueEncryptionScheme,
        ): SharedPreferences {
            DeterministicAeadConfig.register()
            val file = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            fun keyset(pref: String, params: Parameters): KeysetHandle {
                val ad = pref.toByteArray()
                file.getString(pref, null)?.let {
                    return TinkJsonProtoKeysetFormat.parseEncryptedKeyset(it, masterKey.aead, ad)
                }
                return KeysetHandle.generateNew(params).also {
                    file.edit().putString(pref,
                        TinkJsonProtoKeysetFormat.serializeEncryptedKeyset(it, masterKey.aead, ad)).commit()
                }
            }
            val config = RegistryConfiguration.get()
            return EncryptedSharedPreferences(
                file, fileName.toByteArray(),
                keyset(KEY_KEYSET, PredefinedDeterministicAeadParameters.AES256_SIV)
                    .getPrimitive(config, DeterministicAead::class.java),
                keyset(VALUE_KEYSET, PredefinedAeadParameters.AES256_GCM).getPrimitive(config, Aead::class.java),
            )
        }
    }

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun encKey(key: String) = b64(keys.encryptDeterministically(key.toByteArray(), name))

    override fun getString(key: String, defValue: String?): String? {
        val k = encKey(key)
        val v = file.getString(k, null) ?: return defValue
        return String(values.decrypt(Base64.decode(v, Base64.NO_WRAP), k.toByteArray()))
    }

    override fun edit(): SharedPreferences.Editor = Editor(file.edit())

    inner class Editor(private val e: SharedPreferences.Editor) : SharedPreferences.Editor {
        override fun putString(key: String, value: String?) = apply {
            val k = encKey(key)
            if (value == null) e.remove(k) else e.putString(k, b64(values.encrypt(value.toByteArray(), k.toByteArray())))
        }
        override fun remove(key: String) = apply { e.remove(encKey(key)) }
        override fun commit() = e.commit()
        override fun apply() = e.apply()
        override fun putStringSet(key: String, values: MutableSet<String>?) = throw UnsupportedOperationException()
        override fun putInt(key: String, value: Int) = throw UnsupportedOperationException()
        override fun putLong(key: String, value: Long) = throw UnsupportedOperationException()
        override fun putFloat(key: String, value: Float) = throw UnsupportedOperationException()
        override fun putBoolean(key: String, value: Boolean) = throw UnsupportedOperationException()
        override fun clear() = throw UnsupportedOperationException()
    }

    override fun getAll(): MutableMap<String, *> = throw UnsupportedOperationException()
    override fun getStringSet(key: String, defValues: MutableSet<String>?) = throw UnsupportedOperationException()
    override fun getInt(key: String, defValue: Int) = throw UnsupportedOperationException()
    override fun getLong(key: String, defValue: Long) = throw UnsupportedOperationException()
    override fun getFloat(key: String, defValue: Float) = throw UnsupportedOperationException()
    override fun getBoolean(key: String, defValue: Boolean) = throw UnsupportedOperationException()
    override fun contains(key: String) = throw UnsupportedOperationException()
    override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) =
        throw UnsupportedOperationException()
    override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) =
        throw UnsupportedOperationException()
}
