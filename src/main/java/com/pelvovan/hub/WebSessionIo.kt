/*
 * Moves a store's session state in and out of its browser profile. Cookies are read per app origin
 * through Profiles.cookie and written through the profile's CookieManager. localStorage and
 * sessionStorage are read or written by running JavaScript in a throwaway WebView loaded at each
 * origin. All web-storage work goes through evalOnOrigin, which posts to the web looper and blocks
 * the caller on a latch, so callers need a looper thread other than their own, which withThread
 * provides.
 */
package com.pelvovan.hub

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.ProfileStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Real [SessionIo]: cookies via the profile's CookieManager and web storage via
 * evaluateJavascript on a WebView attached to that profile, bound to the store's
 * own origin.
 *
 * Web-storage eval runs on [webLooper] (see [Companion.withThread]) and must be
 * waited on from another thread.
 */
class WebSessionIo(
    private val ctx: Context,
    private val webLooper: Looper? = null
) : SessionIo {

    companion object {
        /**
         * Copies every key of each storage into a plain object and returns one JSON string shaped
         * {"local":{...},"session":{...}}; an access error yields {} for that storage.
         */
        private const val DUMP_JS =
            "(function(){function d(s){var o={};try{for(var i=0;i<s.length;i++){var k=s.key(i);o[k]=s.getItem(k)}}catch(e){}return o}return JSON.stringify({local:d(localStorage),session:d(sessionStorage)})})()"

        /**
         * Run [block] with a WebSessionIo whose web-storage work executes on a
         * HandlerThread; the thread quits when the block returns.
         */
        fun withThread(ctx: Context, block: (WebSessionIo) -> Unit) {
            // The block runs on the calling thread while evals run on this thread, so evalOnOrigin
            // never waits on the looper it needs.
            val thread = HandlerThread("hub-aposbak-web").apply { start() }
            try {
                block(WebSessionIo(ctx, thread.looper))
            } finally {
                try {
                    // quitSafely lets already-due messages finish; quit is only the fallback if it
                    // throws.
                    thread.quitSafely()
                } catch (_: Exception) {
                    thread.quit()
                }
            }
        }
    }

    /**
     * Cookies are keyed by name, domain and path joined with a NUL, so the first origin to yield a
     * cookie wins and later duplicates are dropped in first-seen order.
     */
    override fun collectCookies(storeId: String): List<JSONObject> {
        val seen = LinkedHashSet<String>()
        val out = ArrayList<JSONObject>()
        for (origin in PortableSession.APP_ORIGINS) {
            val header = try {
                // A failed read passes null on to fromCookieHeader.
                Profiles.cookie(storeId, "$origin/")
            } catch (_: Exception) {
                null
            }
            for (c in PortableSession.fromCookieHeader(header, origin)) {
                val key =
                    listOf(c.optString("name"), c.optString("domain"), c.optString("path")).joinToString("\u0000")
                if (seen.add(key)) out.add(c)
            }
        }
        return out
    }

    override fun setCookies(storeId: String, cookies: List<JSONObject>): Int {
        // Under the test bypass nothing is written, yet every cookie is reported as set.
        if (Profiles.testBypass) return cookies.size
        if (!Profiles.supported()) return 0
        val cm = try {
            ProfileStore.getInstance().getOrCreateProfile(Profiles.nameOf(storeId)).cookieManager
        } catch (_: Exception) {
            return 0
        }
        var n = 0
        for (c in cookies) {
            // The pair is used as setCookie's URL and cookie string; cookies toSetCookie can't
            // convert are skipped and not counted.
            val sc = PortableSession.toSetCookie(c) ?: continue
            try {
                cm.setCookie(sc.first, sc.second)
                n++
            } catch (_: Exception) {
                // one malformed cookie must not abort the whole set
            }
        }
        try {
            // A flush failure doesn't change the result, which counts only setCookie calls that
            // didn't throw.
            cm.flush()
        } catch (_: Exception) {
        }
        return n
    }

    override fun collectWebStorage(storeId: String): JSONObject {
        // Without a web looper there is nowhere to run the eval, so an empty web snapshot is
        // returned.
        if (Profiles.testBypass || webLooper == null) return PortableSession.emptyWeb()
        val ls = JSONObject()
        val ss = JSONObject()
        for (origin in PortableSession.APP_ORIGINS) {
            // A null result, from a timeout or failed WebView setup, skips the origin.
            val json = evalOnOrigin(storeId, origin, DUMP_JS) ?: continue
            try {
                val parsed = JSONObject(json)
                // Empty buckets are left out: an origin with two localStorage keys and no
                // sessionStorage keys appears only as localStorage {origin:{k1:v1,k2:v2}}.
                parsed.optJSONObject("local")?.takeIf { it.length() > 0 }?.let { ls.put(origin, it) }
                parsed.optJSONObject("session")?.takeIf { it.length() > 0 }?.let { ss.put(origin, it) }
            } catch (_: Exception) {
                // an unparsable result just contributes nothing
            }
        }
        return JSONObject().put("localStorage", ls).put("sessionStorage", ss)
    }

    override fun applyWebStorage(storeId: String, webStorage: JSONObject) {
        if (Profiles.testBypass || webLooper == null) return
        val ws = PortableSession.normalizeWebStorage(webStorage)
        // Origins are the union of both buckets in insertion order, so an origin with only
        // sessionStorage still gets its own eval.
        val origins = LinkedHashSet<String>()
        for (bucket in listOf("localStorage", "sessionStorage")) {
            val o = ws.optJSONObject(bucket) ?: continue
            val it = o.keys()
            while (it.hasNext()) origins.add(it.next())
        }
        for (origin in origins) {
            val payload = JSONObject()
                .put("localStorage", ws.optJSONObject("localStorage")?.optJSONObject(origin) ?: JSONObject())
                .put("sessionStorage", ws.optJSONObject("sessionStorage")?.optJSONObject(origin) ?: JSONObject())
            // The payload is inlined as a JS object literal.
            val js =
                "(function(p){function f(s,m){if(!m)return;for(var k in m)try{s.setItem(k,String(m[k]))}catch(e){}}try{f(localStorage,p.localStorage);f(sessionStorage,p.sessionStorage);}catch(e){}return 'ok'})($payload)"
            // String() stores non-string values as text, each setItem failure is caught on its
            // own, and the eval result is ignored.
            evalOnOrigin(storeId, origin, js)
        }
    }

    /**
     * Evaluate [js] in a WebView attached to the profile at [origin], bound to
     * that origin so the storage lives under the right key. Returns the raw JS
     * result string, or null on failure/timeout. Runs the eval on [webLooper]
     * and blocks the caller for a bounded time.
     */
    private fun evalOnOrigin(storeId: String, origin: String, js: String): String? {
        val looper = webLooper ?: return null
        // The wait below blocks for up to 8s while the eval runs on the web
        // looper, so it must never be called from that looper's thread.
        check(Looper.myLooper() != looper) { "web storage eval must wait from another thread" }
        // The result crosses from the web looper thread to the waiting caller through this
        // reference and latch.
        val holder = AtomicReference<String?>(null)
        val created = AtomicReference<WebView?>(null)
        val done = CountDownLatch(1)
        Handler(looper).post {
            try {
                // A fresh WebView per call, attached to the store's profile, so the storage
                // touched is that profile's.
                val wv = WebView(ctx).also { created.set(it) }
                Profiles.attach(wv, storeId, true)
                wv.settings.javaScriptEnabled = true
                wv.settings.domStorageEnabled = true
                val loaded = CountDownLatch(1)
                wv.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        // The script runs once, when the origin's blank document has loaded.
                        if (loaded.count == 0L) return
                        loaded.countDown()
                        wv.evaluateJavascript(js) { result ->
                            holder.set(unwrapJs(result))
                            try {
                                // The WebView is destroyed before the caller is released.
                                wv.destroy()
                            } catch (_: Exception) {
                            }
                            done.countDown()
                        }
                    }
                }
                // base URL = the store's origin, so localStorage binds the right
                // per-origin storage.
                wv.loadDataWithBaseURL("${origin}/", "<!doctype html><meta charset=\"utf-8\">", "text/html", "utf-8", null)
            } catch (_: Exception) {
                // A setup failure destroys the WebView and releases the caller at once with null
                // instead of waiting out the timeout.
                try { created.get()?.destroy() } catch (_: Exception) {}
                done.countDown()
            }
        }
        // After 8 s the caller goes on with whatever holder has, null if the callback hasn't run;
        // the WebView is then destroyed on its looper.
        if (!done.await(8, TimeUnit.SECONDS)) Handler(looper).post { try { created.get()?.destroy() } catch (_: Exception) {} }
        return holder.get()
    }

    /** evaluateJavascript returns a JSON-encoded string for strings (`"..."`) or `null`. */
    private fun unwrapJs(v: String?): String? {
        if (v == null || v == "null") return null
        // A JSON string literal such as "{\"a\":1}" decodes to the text {"a":1}; numbers, objects
        // and anything that fails to decode come back unchanged.
        return if (v.length >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
            try {
                JSONTokener(v).nextValue()?.toString()
            } catch (_: Exception) {
                v
            }
        } else v
    }
}
