/*
 * Decides whether to show a bilingual notice dialog whose text is fetched remotely.
 * refreshAndMaybeShow fetches the JSON once per process on a background thread, caches the raw
 * text only when parse accepts it, then calls maybeShow on the main thread. current parses that
 * cache, using the strings.xml defaults for each missing text. shouldShow compares the notice's
 * signature with the one saved when the user pressed the button, so changing the version or any
 * text shows the dialog again. reset clears both the stored state and the in-process flags.
 */
package com.pelvovan.hub

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

/**
 * 远程公告：从 `notices.json → notices.cardReader.android` 读取并缓存；
 * 无缓存或解析失败时用内置默认文案兜底。字段 enabled / version / 各段 zh / en。
 */
object ReaderNotice {
    private const val PREFS = "hub_notices"
    private const val KEY_SHOWN = "reader_notice_shown_sig"
    private const val KEY_CACHE = "notices_cache"
    const val PLATFORM = "android"
    const val URL_NOTICES = "https://updates.example/notices.json"

    /** 一段双语文案。 */
    data class Notice(
        val enabled: Boolean,
        val version: Int,
        val titleZh: String,
        val titleEn: String,
        val bodyZh: String,
        val bodyEn: String,
        val buttonZh: String,
        val buttonEn: String,
    ) {
        /** 内容签名（version 或任一文案改了都变）→ 去重 key。 */
        val signature: String
            get() {
                // The hash covers only the six texts; version is put in front unhashed.
                val parts = listOf(titleZh, titleEn, bodyZh, bodyEn, buttonZh, buttonEn)
                val md = MessageDigest.getInstance("SHA-256")
                    .digest(parts.joinToString("\u0000").toByteArray(Charsets.UTF_8))
                val hex = md.joinToString("") { "%02x".format(it) }
                // For example version 3 gives "3:" followed by the first 16 hex characters, which
                // is 8 bytes of the digest.
                return "$version:${hex.take(16)}"
            }

        fun title(zh: Boolean) = if (zh) titleZh else titleEn
        fun body(zh: Boolean) = if (zh) bodyZh else bodyEn
        fun button(zh: Boolean) = if (zh) buttonZh else buttonEn
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 读某个 locale 的一段文案（不受当前主语言影响）：强行用 zh/en 建 configuration 取字符串。 */
    private fun localizedString(ctx: Context, resId: Int, zh: Boolean): String {
        // Works on a copy, so the caller context's own configuration is left unchanged.
        val cfg = Configuration(ctx.resources.configuration)
        cfg.setLocale(if (zh) Locale.SIMPLIFIED_CHINESE else Locale.US)
        return ctx.createConfigurationContext(cfg).getString(resId)
    }

    /** 内置兜底：双语文案取自 strings.xml。 */
    fun defaults(ctx: Context) = Notice(
        enabled = true, version = 1,
        titleZh = localizedString(ctx, R.string.reader_notice_title, true),
        titleEn = localizedString(ctx, R.string.reader_notice_title, false),
        bodyZh = localizedString(ctx, R.string.reader_notice_body, true),
        bodyEn = localizedString(ctx, R.string.reader_notice_body, false),
        buttonZh = localizedString(ctx, R.string.reader_notice_ok, true),
        buttonEn = localizedString(ctx, R.string.reader_notice_ok, false),
    )

    /**
     * 从 notices.json 解析 notices.cardReader.android。空串或任一环节异常 → 返回 null。
     * 文案每段独立回退：缺失/非对象/blank → 用 [def] 对应分量。
     */
    fun parse(json: String?, def: Notice): Notice? {
        // Null or blank means nothing is cached; callers then fall back to defaults.
        if (json.isNullOrBlank()) return null
        return try {
            // A missing level on this path throws and the whole result is null; only the leaf
            // fields fall back one by one.
            val root = JSONObject(json).getJSONObject("notices").getJSONObject("cardReader").getJSONObject(PLATFORM)
            Notice(
                enabled = root.optBoolean("enabled", def.enabled),
                version = root.optInt("version", def.version),
                titleZh = parseText(root, "title", "zh", def.titleZh),
                titleEn = parseText(root, "title", "en", def.titleEn),
                bodyZh = parseText(root, "body", "zh", def.bodyZh),
                bodyEn = parseText(root, "body", "en", def.bodyEn),
                buttonZh = parseText(root, "button", "zh", def.buttonZh),
                buttonEn = parseText(root, "button", "en", def.buttonEn),
            )
        } catch (e: Exception) {
            null
        }
    }

    /** 取 root[key] 下 lang 的文案：缺失/非对象/blank → 用 fallbackVal。 */
    private fun parseText(root: JSONObject, key: String, lang: String, fallbackVal: String): String {
        val g = root.optJSONObject(key) ?: return fallbackVal
        // optString returns an empty string for a missing key, which counts as blank and takes the
        // fallback.
        val v = g.optString(lang)
        return if (v.isNullOrBlank()) fallbackVal else v
    }

    /** 当前生效文案：上次拉取缓存解析出的；无缓存 → 内置兜底。 */
    fun current(ctx: Context): Notice {
        val cached = prefs(ctx).getString(KEY_CACHE, null)
        // When parse fails, defaults are built a second time for the return value.
        return parse(cached, defaults(ctx)) ?: defaults(ctx)
    }

    /** 当前界面语言是否中文。 */
    fun isZh(ctx: Context): Boolean = ctx.resources.configuration.locales[0].language.startsWith("zh")

    /** 是否该弹：总开关开 && 该内容未确认过。 */
    fun shouldShow(ctx: Context, n: Notice = current(ctx)): Boolean {
        if (!n.enabled) return false
        // A match means the button was already pressed for exactly this content.
        if (prefs(ctx).getString(KEY_SHOWN, null) == n.signature) return false
        return true
    }

    /** 清除已确认记录与缓存，并重置本进程的拉取状态。 */
    fun reset(ctx: Context) {
        prefs(ctx).edit().remove(KEY_SHOWN).remove(KEY_CACHE).apply()
        // Lets the next refresh fetch again within the same process.
        fetchedThisRun = false
        // Drops the reference without dismissing a dialog that may still be visible.
        showing = null
    }

    /** 本进程是否已拉取过公告。 */
    @Volatile
    private var fetchedThisRun = false

    /** 当前显示中的公告对话框。 */
    private var showing: AlertDialog? = null

    /** 拉取公告 JSON 的函数，默认走 [httpGet]；测试可替换。 */
    @JvmField
    var fetcher: () -> String? = { httpGet() }

    /** 测试用：为 true 时在 Robolectric 下也执行拉取与弹窗。 */
    @JvmField
    var forceInTests: Boolean = false

    /**
     * 本进程首次调用时在后台线程拉取公告，解析成功才写入缓存，然后回主线程 [maybeShow]；
     * 已拉过则直接 [maybeShow]。Robolectric 下同步执行。
     */
    fun refreshAndMaybeShow(a: Activity) {
        // The fingerprint check detects Robolectric; there the call returns early unless
        // forceInTests is set.
        val isRobolectric = Build.FINGERPRINT == "robolectric"
        if (isRobolectric && !forceInTests) return
        // After the first attempt, later calls reuse the cache without network access.
        if (fetchedThisRun) {
            maybeShow(a)
            return
        }
        // Prefs are read and written through the application context from the worker thread.
        val appCtx = a.applicationContext
        val handler = Handler(Looper.getMainLooper())
        val worker = Runnable {
            val raw = try {
                fetcher()
            } catch (_: Exception) {
                null
            }
            // Cache only text that parses, so an error page or bad JSON keeps the previous cache.
            if (raw != null && parse(raw, defaults(appCtx)) != null) {
                prefs(appCtx).edit().putString(KEY_CACHE, raw).apply()
            }
            // Set even when the fetch failed, so there is no retry in this process until reset.
            fetchedThisRun = true
            if (isRobolectric) {
                maybeShow(a)
            } else {
                // The dialog must be built on the main thread, so maybeShow is posted there.
                handler.post { maybeShow(a) }
            }
        }
        if (isRobolectric) {
            // Runs synchronously under Robolectric, so tests see the cache and dialog at once.
            worker.run()
        } else {
            // 网络 IO 不上主线程
            Thread(worker, "notices").start()
        }
    }

    /**
     * 若当前公告未确认过则弹出不可取消的 [AlertDialog]，点确定记下签名；否则返回 null。
     */
    fun maybeShow(a: Activity): AlertDialog? {
        if (Build.FINGERPRINT == "robolectric" && !forceInTests) return null
        // Skips activities that are finishing or destroyed, since a dialog cannot be shown on
        // them.
        if (a.isFinishing || a.isDestroyed) return null
        // Stops a second dialog from stacking when the method is called again while one is open.
        // A dialog left on a destroyed activity, e.g. before a rotation, doesn't count and is
        // replaced below.
        if (showing?.let { it.isShowing && it.ownerActivity?.isDestroyed == false } == true) return null
        val c = current(a)
        if (!shouldShow(a, c)) return null
        val zh = isZh(a)
        val dlg = AlertDialog.Builder(a)
            .setTitle(c.title(zh))
            .setMessage(c.body(zh))
            .setCancelable(false)
            .setPositiveButton(c.button(zh)) { _, _ ->
                prefs(a).edit().putString(KEY_SHOWN, c.signature).apply()
            }
            .setOnDismissListener { showing = null }
            .create().apply { setOwnerActivity(a) }
        // Kept so the check above can see it; the dismiss listener clears it.
        showing = dlg
        dlg.show()
        return dlg
    }

    /** 「关于」里显示的公告正文；总开关关 → null。 */
    fun aboutLine(ctx: Context): String? {
        val c = current(ctx)
        // A disabled notice also hides the about line.
        if (!c.enabled) return null
        return c.body(isZh(ctx))
    }

    /** GET 公告 JSON：HTTP 200 时返回响应文本（最多 65536 字符），否则 null。 */
    private fun httpGet(): String? {
        val conn = (URL(URL_NOTICES).openConnection() as HttpURLConnection)
        return try {
            conn.connectTimeout = 4000
            conn.readTimeout = 4000
            conn.useCaches = false
            conn.setRequestProperty("Accept", "application/json")
            // Any status other than 200 returns null; timeouts and IO errors throw and are caught
            // by the worker's fetcher call.
            if (conn.responseCode != 200) return null
            // The cut to 65536 characters happens after the full read, so an over-long body
            // becomes invalid JSON and is not cached.
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }.take(65536)
        } finally {
            conn.disconnect()
        }
    }
}
