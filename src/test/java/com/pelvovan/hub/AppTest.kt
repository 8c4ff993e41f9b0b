package com.pelvovan.hub

import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @org.junit.Before fun fresh() {
        StoreRepo.useForTests(StoreRepo(org.robolectric.RuntimeEnvironment.getApplication()))
        Profiles.testBypass = true
        WebPool.resetForTests()
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun startsOnTheStoreListAndShowsAddedStoresByGroup() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = a.window.decorView
        assertTrue(texts(root).contains(a.getString(R.string.empty_list)))
        val repo = StoreRepo.get(a)
        repo.createGroup("North")
        repo.add("Harbour Cafe", "North", "1 Quay", "555 123", null)
        repo.add("Baker", "", "", "", null)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        val shown = texts(a.window.decorView)
        assertTrue(shown.contains("Harbour Cafe")); assertTrue(shown.contains("Baker"))
        assertTrue(shown.any { it.startsWith("North") })
    }

    @Test fun openingAStoreShowsItsAppAndCloseAllReturnsToTheList() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val s = StoreRepo.get(a).add("Harbour Cafe", "", "", "", null)
        a.openStore(s, HubApp.MENU)
        assertTrue(a.storeOnScreen())
        assertEquals(1, WebPool.count())
        MainActivity.closeOpenStores()
        assertTrue(!a.storeOnScreen())
        assertEquals(0, WebPool.count())
    }

    @Test fun portableSessionPlansOverwriteByNameAndAddOtherwise() {
        val now = nowIso()
        val local = listOf(Store("id-aaaaaaaa", "Cafe", "", "", "", null, now, now))
        val over = PortableSession.planEntry(" cafe ", "id-bbbbbbbb", local)
        assertEquals("overwrite", over.action); assertEquals("id-aaaaaaaa", over.targetId)
        val add = PortableSession.planEntry("Bar", "id-aaaaaaaa", local)
        assertEquals("add", add.action); assertTrue(add.targetId != "id-aaaaaaaa")
        assertEquals(local, PortableSession.extrasForReplace(listOf("Bar"), local))
        assertNull(PortableSession.toSetCookie(org.json.JSONObject().put("name", "")))
        val c = PortableSession.fromCookieHeader("a=1; b=x=y", "https://pos.venue.example")
        assertEquals("x=y", c[1].getString("value"))
        assertNotNull(PortableSession.toSetCookie(c[0]))
    }

    @Test fun shortcutsMapKeysToActions() {
        assertEquals("fullscreen", Shortcuts.of(android.view.KeyEvent.KEYCODE_F11, false, false, false))
        assertEquals("reload", Shortcuts.of(android.view.KeyEvent.KEYCODE_R, true, false, false))
        assertNull(Shortcuts.of(android.view.KeyEvent.KEYCODE_R, false, false, false))
    }
}
