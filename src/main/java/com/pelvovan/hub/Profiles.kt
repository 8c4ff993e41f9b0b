/*
 * Maps each store id to its own WebView profile, created lazily when a WebView is attached, and
 * sets up that profile's cookie manager. cookie, flush, delete and prune later find the profile
 * again by the same derived name, so that name must stay stable. When testBypass is set, attach,
 * cookie, flush, prune and delete skip the platform ProfileStore and record into the test fields
 * instead. Platform exceptions in cookie, flush, prune and delete are caught and become null,
 * false or a silent return.
 */
package com.pelvovan.hub

import android.webkit.WebView
import androidx.webkit.Profile
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * WebView Profile 的唯一入口（仅 AndroidX WebKit）。
 *
 * 每个商店对应一个名为 `store-<storeId>` 的 Profile：`attach` 惰性创建并把 WebView 绑上去，
 * `delete` / `prune` 回收不再需要的 Profile。
 */
object Profiles {
    /**
     * While true, the platform store is never touched and supported() reports true.
     */
    internal var testBypass = false
    internal val attachLog = mutableListOf<String>()
    internal val deleteLog = mutableListOf<String>()

    /** Profile API 可用性（运行期特性探测，不可用返回 false）。测试时视为可用。 */
    fun supported(): Boolean = testBypass || try {
        // Any Throwable from the probe counts as unsupported, not only a false result.
        WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
    } catch (_: Throwable) {
        false
    }

    /** storeId → Profile 名（确定性，可用于删除与回收）。 */
    fun nameOf(storeId: String): String = "store-$storeId"

    /** 把 WebView 绑到该商店的 Profile（不存在则创建）。返回绑定的 Profile；测试时只记录并返回 null。 */
    fun attach(web: WebView, storeId: String, thirdPartyCookies: Boolean = true): Profile? {
        if (testBypass) {
            attachLog += nameOf(storeId)
            return null
        }
        // Get-or-create means a repeat attach for the same store reuses one profile, so its
        // cookies are shared.
        val profile = ProfileStore.getInstance().getOrCreateProfile(nameOf(storeId))
        WebViewCompat.setProfile(web, profile.name)
        // 逐 Profile 的 CookieManager：接受 cookie，第三方 cookie 按参数决定。
        profile.cookieManager.setAcceptCookie(true)
        // The third-party setting is applied per WebView, so every attach call sets it again.
        profile.cookieManager.setAcceptThirdPartyCookies(web, thirdPartyCookies)
        return profile
    }

    /** 查询该商店 Profile 自己的 CookieManager 在给定 URL 下的 Cookie 串；取不到返回 null。 */
    fun cookie(storeId: String, url: String): String? = if (testBypass) {
        testCookie
    } else try {
        // Null when the profile has not been created yet; unlike flush, this is not gated by
        // supported().
        ProfileStore.getInstance().getProfile(nameOf(storeId))?.cookieManager?.getCookie(url)
    } catch (_: Exception) {
        null
    }

    /** 把该商店 Profile 的 cookie 落盘。 */
    fun flush(storeId: String) {
        if (testBypass) {
            flushes++
            return
        }
        if (!supported()) return
        try {
            ProfileStore.getInstance().getProfile(nameOf(storeId))?.cookieManager?.flush()
        } catch (_: Exception) {
        }
    }

    /** 回收孤儿 Profile（其 id 不在 liveIds 中）。 */
    fun prune(liveIds: Set<String>) {
        // In test mode prune does nothing and records nothing.
        if (testBypass || !supported()) return
        val store = ProfileStore.getInstance()
        for (name in store.allProfileNames) {
            // Names without the prefix are not managed here and are left alone.
            if (!name.startsWith("store-")) continue
            // removePrefix strips only one leading prefix, so "store-store-1" is checked as id
            // "store-1".
            if (name.removePrefix("store-") !in liveIds) {
                try {
                    // A failed delete of one profile does not stop the loop over the rest.
                    store.deleteProfile(name)
                } catch (_: Exception) {
                }
            }
        }
    }

    /** 删除商店时回收其 Profile。测试时记录调用而不触碰平台 API。 */
    fun delete(storeId: String): Boolean {
        if (testBypass) {
            deleteLog += nameOf(storeId)
            return true
        }
        return try {
            // supported() short-circuits, so deleteProfile is never called when the feature is
            // missing; otherwise its own boolean is returned.
            supported() && ProfileStore.getInstance().deleteProfile(nameOf(storeId))
        } catch (_: Exception) {
            false
        }
    }

    // ---- 仅 JVM 单测用 ----
    internal var testCookie: String? = null
    /**
     * Counts flush calls made while testBypass is set.
     */
    internal var flushes: Int = 0
}
