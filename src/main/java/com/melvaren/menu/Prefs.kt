/*
 * Persists the panel token, a user label and two sets of already-notified call and order IDs in
 * one private SharedPreferences file. setToken writes or removes the token, clears both ID sets on
 * logout or when an earlier token is replaced, then fires tokenChanged. ID sets are read as
 * HashSet copies, changed by the caller and written back.
 */
package com.melvaren.menu

import android.content.Context

/** Basit kalıcı saklama: panel JWT'si (web oturumuyla aynı) + kullanıcı etiketi + bildirimi görülmüş ID'ler. */
object Prefs {
    private const val FILE = "liva_menu_prefs"
    private const val K_TOKEN = "jwt"
    private const val K_USER = "user_label"
    private const val K_SEEN_CALLS = "seen_calls"
    private const val K_SEEN_ORDERS = "seen_orders"

    private fun sp(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun token(c: Context): String? = sp(c).getString(K_TOKEN, null)
    var tokenChanged: (() -> Unit)? = null
    fun setToken(c: Context, t: String?) {
        val old = token(c)
        // An unchanged token returns here, so the seen IDs survive and tokenChanged is not fired.
        if (old == t) return                       // değişmeyen token için önbelleği boşaltma
        sp(c).edit().apply { if (t.isNullOrBlank()) remove(K_TOKEN) else putString(K_TOKEN, t) }.apply()
        // Çıkış ya da hesap değişimi → görülmüş ID önbelleğini sıfırla.
        if (t.isNullOrBlank() || old != null) clearSeen(c)
        tokenChanged?.invoke()
    }

    fun userLabel(c: Context): String? = sp(c).getString(K_USER, null)
    fun setUserLabel(c: Context, v: String?) = sp(c).edit().putString(K_USER, v).apply()

    private fun ids(c: Context, key: String): MutableSet<String> =
        HashSet(sp(c).getStringSet(key, emptySet()) ?: emptySet())

    /**
     * Non-numeric IDs sort as 0 and are dropped first; with IDs "1" to "301", only "1" is dropped.
     */
    private fun saveIds(c: Context, key: String, v: MutableSet<String>) {
        // Şişmesin — sayısal olarak en büyük 300 ID'yi tut
        val trimmed = if (v.size > 300) v.sortedByDescending { it.toIntOrNull() ?: 0 }
            .take(300).toSet() else v
        sp(c).edit().putStringSet(key, trimmed).apply()
    }

    fun seenCalls(c: Context) = ids(c, K_SEEN_CALLS)
    fun saveSeenCalls(c: Context, v: MutableSet<String>) = saveIds(c, K_SEEN_CALLS, v)

    fun seenOrders(c: Context) = ids(c, K_SEEN_ORDERS)
    fun saveSeenOrders(c: Context, v: MutableSet<String>) = saveIds(c, K_SEEN_ORDERS, v)

    fun clearSeen(c: Context) {
        sp(c).edit().remove(K_SEEN_CALLS).remove(K_SEEN_ORDERS).apply()
    }
}
