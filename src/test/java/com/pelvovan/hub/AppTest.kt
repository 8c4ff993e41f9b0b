/*
 * Drives MainActivity and SettingsActivity under Robolectric and checks each job of the main
 * screen through the views a user would touch. Views are found by walking the decor view tree with
 * views() and matching on text, content description or tag, so changing a label, description or
 * tag string breaks these tests. Dialogs are read with dialog(), which idles the main looper
 * first, and store actions are picked by index in the per-store menu. Reordering that menu breaks
 * the tests too. Every test begins from Fresh.device(), so stores, logins, pooled pages and lock
 * state do not carry over between tests.
 */
package com.pelvovan.hub

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** The main screen's jobs, run from MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * Runs before each test; the Application that Fresh.device() returns is not needed here,
     * because the tests get their context from the activity.
     */
    @Before fun fresh() { Fresh.device() }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views are laid
     * out and attached before the test touches them.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Button and EditText extend TextView, so their text is included too, such as the search
     * field's contents or a button label.
     */
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }
    private fun screen(a: Activity) = a.window.decorView
    /**
     * first() throws if no view carries the description, so a missing or renamed description fails
     * the test at this point rather than at a later assertion.
     */
    private fun click(root: View, desc: String) = views(root).first { it.contentDescription == desc }.performClick()
    /**
     * Matches the whole text exactly, not a prefix or substring; callers that know only a prefix,
     * such as a group header, first look up the full text with texts().
     */
    private fun clickText(root: View, text: String) = views(root).first { it is TextView && it.text.toString() == text }.performClick()
    /**
     * With no hint, this returns the first EditText in the dialog. Otherwise it returns the one
     * whose hint equals the given string resource, which tells apart fields such as name and
     * password.
     */
    private fun input(d: Dialog, hint: Int? = null) = views(d.window!!.decorView).filterIsInstance<EditText>()
        .first { hint == null || it.hint == d.context.getString(hint) }
    /**
     * Presses the store row's "more" button, then clicks the item at that index in the list dialog
     * that opens. In these tests index 0 closes the open store, 3 opens the editor, 4 the group
     * picker, 5 adds the store's profile to Profiles.deleteLog and 6 deletes the store, each after
     * any confirming dialog.
     */
    private fun menu(a: Activity, s: String, item: Int) { click(screen(a), a.getString(R.string.more_for, s)); shadowOf(dialog()).clickOnItem(item) }
    /**
     * Clicks the label's parent rather than the label, because a row is opened through the parent
     * view that holds the name.
     */
    private fun open(a: Activity, name: String) = (views(screen(a)).first { it is TextView && it.text == name }.parent as View).performClick()
    /**
     * single() fails if the screen holds no WebView or more than one, so callers rely on exactly
     * one store page being attached.
     */
    private fun web(a: Activity) = views(screen(a)).filterIsInstance<WebView>().single()

    /**
     * An empty repository shows the empty_list text. Added stores show up only after the main
     * looper runs the queued work, and a group header's text only starts with the group name.
     */
    @Test fun startsOnTheStoreListAndShowsAddedStoresByGroup() {
        val a = start()
        assertTrue(texts(screen(a)).contains(a.getString(R.string.empty_list)))
        val repo = StoreRepo.get(a)
        repo.createGroup("North")
        repo.add("Harbour Cafe", "North", "1 Quay", "555 123", null)
        repo.add("Baker", "", "", "", null)
        ShadowLooper.idleMainLooper()
        val shown = texts(screen(a))
        assertTrue(shown.contains("Harbour Cafe")); assertTrue(shown.contains("Baker"))
        assertTrue(shown.any { it.startsWith("North") })
        // Clicking the North header collapses that group, so its store's name leaves the screen.
        clickText(screen(a), shown.first { it.startsWith("North") })
        assertFalse(texts(screen(a)).contains("Harbour Cafe"))
    }

    @Test fun storesAreAddedEditedSearchedMovedAndDeleted() {
        val a = start()
        val repo = StoreRepo.get(a)
        click(screen(a), a.getString(R.string.add_store))
        var d = dialog()
        // Pressing OK with a blank name must keep the dialog open and put the name_required error
        // on the name field instead of adding a store.
        ok(d)
        assertTrue(d.isShowing)
        assertEquals(a.getString(R.string.name_required), input(d, R.string.store_name).error)
        input(d, R.string.store_name).setText("Harbour Cafe"); ok(d)
        assertTrue(texts(screen(a)).contains("Harbour Cafe"))
        // single() also checks that only the one store was created.
        val id = repo.list().single().id

        menu(a, "Harbour Cafe", 3)
        d = dialog(); input(d, R.string.store_name).setText("Harbour Bar"); ok(d)
        assertEquals("Harbour Bar", repo.get(id)!!.name)

        // The search box is found by its tag, not by its text or hint.
        val search = views(screen(a)).first { it.tag == "search" } as EditText
        search.setText("zzz")
        assertTrue(texts(screen(a)).contains(a.getString(R.string.no_match)))
        // The lowercase query "bar" still matches "Harbour Bar", so the filter is
        // case-insensitive.
        search.setText("bar")
        assertTrue(texts(screen(a)).contains("Harbour Bar"))

        repo.createGroup("North")
        menu(a, "Harbour Bar", 4)
        // Item 1 of the group picker is the North group created just above; idling lets the move
        // finish before the repository is read.
        shadowOf(dialog()).clickOnItem(1); ShadowLooper.idleMainLooper()
        assertEquals("North", repo.get(id)!!.group)

        menu(a, "Harbour Bar", 5)
        ok(dialog())
        // Menu item 5 writes the store's profile name into the delete log but leaves the store
        // record and its name in place.
        assertTrue(Profiles.deleteLog.contains(Profiles.nameOf(id)))
        assertEquals("Harbour Bar", repo.get(id)!!.name)

        menu(a, "Harbour Bar", 6)
        ok(dialog())
        assertTrue(repo.list().isEmpty())
        assertTrue(texts(screen(a)).contains(a.getString(R.string.empty_list)))
    }

    /**
     * Builds groups through the manage-groups dialog and checks the repository's order after each
     * rename, move and delete.
     */
    @Test fun groupsAreCreatedRenamedReorderedAndDeleted() {
        val a = start()
        val repo = StoreRepo.get(a)
        click(screen(a), a.getString(R.string.manage_groups))
        val m = dialog()
        // "north" differs from "North" only in case, so the third create must be refused.
        for (n in listOf("North", "South", "north")) {
            clickText(m.window!!.decorView, a.getString(R.string.group_new_plain))
            dialog().let { input(it).setText(n); ok(it) }
        }
        // The refused name dialog stays open with group_name_taken as its error; dismissing it
        // leaves the manager dialog m on top.
        assertTrue(dialog().isShowing)
        assertEquals(a.getString(R.string.group_name_taken), input(dialog()).error)
        dialog().dismiss()
        assertEquals(listOf("North", "South"), repo.groups().map { it.name })
        click(m.window!!.decorView, a.getString(R.string.group_rename_named, "North"))
        dialog().let { input(it).setText("East"); ok(it) }
        // After the rename the order is East, South; moving East down gives South, East.
        click(m.window!!.decorView, a.getString(R.string.move_down_named, "East"))
        assertEquals(listOf("South", "East"), repo.groups().map { it.name })
        click(m.window!!.decorView, a.getString(R.string.group_delete_named, "South"))
        ok(dialog())
        assertEquals(listOf("East"), repo.groups().map { it.name })
    }

    /**
     * Each app of an open store gets its own pooled page, and each way of closing empties the
     * pool.
     */
    @Test fun openingAStoreSwitchesAppsAndClosesStores() {
        val a = start()
        val s = StoreRepo.get(a).add("Harbour Cafe", "", "", "", null)
        open(a, "Harbour Cafe")
        assertTrue(a.storeOnScreen())
        assertEquals(HubApp.POS.url, shadowOf(web(a)).lastLoadedUrl)
        click(screen(a), a.getString(R.string.kind_switch_to, a.getString(R.string.app_menu)))
        assertEquals(HubApp.MENU.url, shadowOf(web(a)).lastLoadedUrl)
        // Switching the open store from POS to Menu keeps the POS page, so the pool holds two
        // pages.
        assertEquals(2, WebPool.count())
        click(screen(a), a.getString(R.string.close_store))
        assertFalse(a.storeOnScreen()); assertEquals(0, WebPool.count())
        a.openStore(s, HubApp.POS); a.openStore(s, HubApp.BACKOFFICE)
        // After opening POS and then Backoffice, running-low memory trimming leaves one page, so
        // it releases the store page that is hidden.
        a.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertEquals(1, WebPool.count())
        menu(a, "Harbour Cafe", 0); ok(dialog())
        assertFalse(a.storeOnScreen()); assertEquals(0, WebPool.count())
        a.openStore(s, HubApp.POS)
        // Static call; it closes the open store and its pages without the activity's own controls.
        MainActivity.closeOpenStores()
        assertFalse(a.storeOnScreen()); assertEquals(0, WebPool.count())
    }

    /**
     * Feeds the page's WebViewClient a failed main-frame load, then an HTTP error, and checks the
     * offline page each one brings up.
     */
    @Test fun aPageThatCannotLoadShowsTheOfflinePageWithRetry() {
        val a = start()
        a.openStore(StoreRepo.get(a).add("Cafe", "", "", "", null), HubApp.POS)
        val w = web(a)
        // A main-frame request for the POS URL, so the error counts as a failed page load and not
        // a failed subresource.
        val request = object : android.webkit.WebResourceRequest {
            override fun getUrl() = Uri.parse(HubApp.POS.url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : android.webkit.WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        }
        shadowOf(w).webViewClient.onReceivedError(w, request, error)
        assertTrue(views(screen(a)).any { it.tag == "offline" })
        // Retry removes the offline view and reloads the same POS URL.
        clickText(screen(a), a.getString(R.string.retry))
        assertFalse(views(screen(a)).any { it.tag == "offline" })
        assertEquals(HubApp.POS.url, shadowOf(web(a)).lastLoadedUrl)
        // A 503 on the main frame gives the offline page with the server title instead of the
        // no-connection title.
        val failing = android.webkit.WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null)
        shadowOf(web(a)).webViewClient.onReceivedHttpError(web(a), request, failing)
        assertTrue(texts(screen(a)).contains(a.getString(R.string.offline_server_title)))
    }

    /**
     * Checks the login bridge end to end: the page reports a submitted login, the app offers to
     * save it and later fills it in.
     */
    @Test fun aSubmittedLoginIsOfferedSavedAndFilledIn() {
        val a = start()
        val s = StoreRepo.get(a).add("Harbour Cafe", "", "", "", null)
        a.openStore(s, HubApp.POS)
        val w = shadowOf(web(a))
        val js = w.getJavascriptInterface("HubLogin")
        // save is called by reflection on the object registered as HubLogin, the same way the
        // page's script reaches it; idling lets the work it posts to the main thread run.
        val submit = js.javaClass.getMethod("save", String::class.java, String::class.java).apply { isAccessible = true }
        submit.invoke(js, "ana", "secret1"); ShadowLooper.idleMainLooper()
        assertEquals(a.getString(R.string.cred_save_title), shadowOf(dialog()).title)
        ok(dialog())
        // Logins are keyed by store id and app key, here "pos".
        assertEquals("secret1", CredentialVault.get(a).get(s.id, "pos")!!.password)

        HubSettings(a).autoClickLogin = true
        w.webViewClient.onPageFinished(web(a), HubApp.POS.url)
        // The fill script embeds the login as JSON, and "if(true)" shows that autoClickLogin
        // reached the script.
        assertTrue(w.lastEvaluatedJavascript.contains("{\"u\":\"ana\",\"p\":\"secret1\"}"))
        assertTrue(w.lastEvaluatedJavascript.contains("if(true)"))
        val filled = w.lastEvaluatedJavascript
        w.webViewClient.onPageFinished(web(a), "https://elsewhere.example/login")
        // Same instance: finishing a page on another origin evaluated no new script, so logins are
        // filled only on the store's app URL.
        assertTrue(filled === w.lastEvaluatedJavascript)

        // Resets the latest-dialog record so the null checks below see only dialogs opened after
        // this point.
        ShadowAlertDialog.reset()
        submit.invoke(js, "ana", "secret1"); ShadowLooper.idleMainLooper()
        // Submitting a login that is already saved opens no save prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        HubSettings(a).offerSavePasswords = false
        // With offerSavePasswords off, even a new login opens no prompt.
        submit.invoke(js, "bob", "other"); ShadowLooper.idleMainLooper()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    /**
     * Works on the POS login through the store editor opened from menu item 3; each button is
     * found by a description that names the app.
     */
    @Test fun savedLoginsAreAddedRevealedAndDeletedInTheStoreEditor() {
        val a = start()
        val s = StoreRepo.get(a).add("Cafe", "", "", "", null)
        ShadowLooper.idleMainLooper()
        val vault = CredentialVault.get(a)
        val pos = a.getString(R.string.app_pos)
        menu(a, "Cafe", 3)
        val editor = dialog()
        click(editor.window!!.decorView, a.getString(R.string.cred_add_for, pos))
        var d = dialog()
        // OK with a username but no password keeps the dialog and flags the password field.
        input(d, R.string.cred_username).setText("ana"); ok(d)
        assertEquals(a.getString(R.string.cred_password_required), input(d, R.string.cred_password).error)
        input(d, R.string.cred_password).setText("secret1"); ok(d)
        assertEquals("secret1", vault.get(s.id, "pos")!!.password)

        click(editor.window!!.decorView, a.getString(R.string.cred_edit_for, pos))
        d = dialog()
        click(d.window!!.decorView, a.getString(R.string.cred_show))
        // In edit mode the password field uses the cred_password_keep hint, and pressing cred_show
        // fills it with the saved password.
        assertEquals("secret1", input(d, R.string.cred_password_keep).text.toString())
        // A blank password here keeps the stored one while the username changes to "bea".
        input(d, R.string.cred_username).setText("bea"); input(d, R.string.cred_password_keep).setText(""); ok(d)
        assertEquals("bea" to "secret1", vault.get(s.id, "pos")!!.let { it.username to it.password })

        click(editor.window!!.decorView, a.getString(R.string.cred_delete_for, pos))
        ok(dialog())
        assertNull(vault.get(s.id, "pos"))
    }

    /**
     * The chooser's callback must receive exactly the document that the launched picker returns.
     */
    @Test fun theFileChooserHandsThePickedDocumentToThePage() {
        val a = start()
        a.openStore(StoreRepo.get(a).add("Cafe", "", "", "", null), HubApp.BACKOFFICE)
        var got: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(".pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf")
        }
        // Returning true tells the WebView that the app took the request and will call the
        // callback later.
        assertTrue(shadowOf(web(a)).webChromeClient.onShowFileChooser(web(a), { got = it }, params))
        // The request is wrapped in an ACTION_CHOOSER intent and started for a result.
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        val doc = Uri.parse("content://docs/report.pdf")
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(doc))
        assertEquals(listOf(doc), got!!.toList())
    }

    /**
     * Serves a small PDF from a local HTTP server and checks the saved file's name and bytes.
     */
    @Test fun aDownloadIsSavedInDownloadsUnderItsContentType() {
        val pdf = "%PDF-1.4 hello".toByteArray()
        // Port 0 lets the system pick a free port, which is then read back from server.address
        // when the URL is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x -> x.responseHeaders.set("Content-Type", "application/pdf"); x.sendResponseHeaders(200, pdf.size.toLong()); x.responseBody.use { it.write(pdf) } }
            start()
        }
        try {
            val a = start()
            a.openStore(StoreRepo.get(a).add("Cafe", "", "", "", null), HubApp.BACKOFFICE)
            ShadowAlertDialog.reset()
            // Empty user agent and null content disposition, so only the MIME type can give the
            // file its extension.
            shadowOf(web(a)).downloadListener.onDownloadStart("http://127.0.0.1:${server.address.port}", "", null, "application/pdf", pdf.size.toLong())
            // The download runs on another thread, so the main looper is pumped until the finished
            // dialog appears.
            waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
            assertEquals(a.getString(R.string.dl_done_title), shadowOf(dialog()).title)
            // single() also checks that exactly one file was written to Downloads.
            val saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()!!.single()
            assertTrue(saved.name.endsWith(".pdf"))
            assertEquals(String(pdf), saved.readText())
        } finally { server.stop(0) }
    }

    /**
     * With pullToRefresh on, a long downward drag from y=10 to y=900 reloads the page exactly
     * once.
     */
    @Test fun displaySettingsReachTheStoreScreen() {
        val a = start()
        val s = StoreRepo.get(a).add("Cafe", "", "", "", null)
        HubSettings(a).pullToRefresh = true
        a.openStore(s, HubApp.POS)
        for (e in listOf(android.view.MotionEvent.ACTION_DOWN to 10f, android.view.MotionEvent.ACTION_UP to 900f))
            web(a).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, e.first, 50f, e.second, 0))
        assertEquals(1, shadowOf(web(a)).reloadInvocations)
        // An open store keeps the screen on; the flag is cleared again once the store is closed.
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        click(screen(a), a.getString(R.string.fullscreen_switch))
        assertTrue(HubSettings(a).fullscreen)
        assertNotNull(views(screen(a)).firstOrNull { it.contentDescription == a.getString(R.string.fullscreen_exit) })
        // Focus mode hides the close button, so focus must be left before the store can be closed.
        click(screen(a), a.getString(R.string.focus_title))
        assertNull(views(screen(a)).firstOrNull { it.contentDescription == a.getString(R.string.close_store) })
        click(screen(a), a.getString(R.string.focus_exit))
        click(screen(a), a.getString(R.string.close_store))
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    }

    /**
     * Runs with a landscape tablet configuration, where the store list stays on screen beside an
     * open store.
     */
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-land")
    @Test fun onTabletsTheStoreListStaysBesideTheOpenStoreUntilHidden() {
        val a = start()
        StoreRepo.get(a).add("Bar", "", "", "", null)
        a.openStore(StoreRepo.get(a).add("Cafe", "", "", "", null), HubApp.POS)
        assertTrue(texts(screen(a)).contains("Bar"))
        click(screen(a), a.getString(R.string.sidebar_collapse))
        // Collapsing the sidebar hides the list and saves sidebarCollapsed.
        assertFalse(texts(screen(a)).contains("Bar"))
        assertTrue(HubSettings(a).sidebarCollapsed)
        click(screen(a), a.getString(R.string.sidebar_expand))
        open(a, "Bar")
        // Opening Bar from the list while Cafe is open adds a second pooled page instead of
        // replacing the first.
        assertEquals(2, WebPool.count())
    }

    /**
     * Picking landscape asks for sensor landscape at once, and the language setting takes effect
     * in activities created afterwards.
     */
    @Test fun settingsChangeLanguageAndOrientation() {
        val c = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val set = c.get()
        views(screen(set)).first { it.tag == "landscape" }.performClick()
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, set.requestedOrientation)
        views(screen(set)).first { it.tag == "zh" }.performClick()
        assertEquals("zh", HubSettings(set).language)
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // A newly built activity takes its locale from the saved language, so its strings differ
        // from the first activity's English ones.
        assertEquals("zh", again.resources.configuration.locales[0].language)
        assertFalse(again.getString(R.string.settings) == set.getString(R.string.settings))
    }

    /**
     * With the lock off, lock_now does nothing. With it on and unlocked, it finishes Settings, and
     * MainActivity then shows the lock view in place of the list.
     */
    @Test fun theStartupLockStandsBeforeTheListUntilUnlocked() {
        val app = RuntimeEnvironment.getApplication()
        val set = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        clickText(screen(set), set.getString(R.string.lock_now))
        assertFalse(set.isFinishing)
        HubSettings(app).startupLock = true
        // Marks the app as unlocked, so lock_now has an open lock to close.
        HubLock.unlocked = true
        clickText(screen(set), set.getString(R.string.lock_now))
        assertTrue(set.isFinishing)
        val a = start()
        val lock = views(screen(a)).first { it.tag == "lock" }
        assertTrue(texts(screen(a)).none { it == a.getString(R.string.empty_list) })
        // Clicking the view tagged "lock" leaves HubLock open and shows the list.
        lock.performClick()
        assertTrue(HubLock.isOpen(a))
        assertTrue(texts(screen(a)).contains(a.getString(R.string.empty_list)))
    }

    /**
     * A notice is shown again on each start until it is accepted, then not again while its content
     * stays the same.
     */
    @Test fun theReaderNoticeShowsOnceForEachContent() {
        val app = RuntimeEnvironment.getApplication()
        ReaderNotice.reset(app)
        ReaderNotice.forceInTests = true
        // The fetcher is stubbed with notice JSON, so nothing goes over the network.
        ReaderNotice.fetcher = { """{"notices":{"cardReader":{"android":{"enabled":true,"version":2,"title":{"en":"Readers"}}}}}""" }
        try {
            val c = Robolectric.buildActivity(MainActivity::class.java).setup()
            val first = dialog()
            assertEquals("Readers", shadowOf(first).title)
            // Recreating before OK shows a new dialog instance, because the notice was not yet
            // accepted.
            c.recreate()
            assertTrue(dialog() !== first && dialog().isShowing)
            ok(dialog())
            ShadowAlertDialog.reset()
            start()
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
        } finally { ReaderNotice.forceInTests = false }
    }

    /**
     * onBackPressed is deprecated, hence the suppression.
     */
    @Suppress("DEPRECATION")
    @Test fun backLeavesAStoreThenTakesTwoPressesToExit() {
        val a = start()
        a.openStore(StoreRepo.get(a).add("Cafe", "", "", "", null), HubApp.POS)
        a.onBackPressed()
        assertFalse(a.storeOnScreen())
        a.onBackPressed()
        assertEquals(a.getString(R.string.back_again_exit), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun keyboardShortcutsReloadCloseAndSearch() {
        val a = start()
        a.openStore(StoreRepo.get(a).add("Cafe", "", "", "", null), HubApp.POS)
        // Builds a key-down event carrying META_CTRL_ON, so the activity sees Ctrl held.
        fun key(code: Int) = a.dispatchKeyEvent(android.view.KeyEvent(0, 0, android.view.KeyEvent.ACTION_DOWN, code, 0, android.view.KeyEvent.META_CTRL_ON))
        // True means the activity consumed the key.
        assertTrue(key(android.view.KeyEvent.KEYCODE_R))
        assertEquals(1, shadowOf(web(a)).reloadInvocations)
        // Ctrl+F leaves the open store and moves focus to the list's search field.
        assertTrue(key(android.view.KeyEvent.KEYCODE_F))
        assertFalse(a.storeOnScreen())
        assertTrue(views(screen(a)).first { it.tag == "search" }.isFocused)
    }

    @Test fun shortcutsMapKeysToActions() {
        assertEquals("fullscreen", Shortcuts.of(android.view.KeyEvent.KEYCODE_F11, false, false, false))
        assertEquals("reload", Shortcuts.of(android.view.KeyEvent.KEYCODE_R, true, false, false))
        // Letter keys act only with Ctrl, so a bare R maps to nothing.
        assertNull(Shortcuts.of(android.view.KeyEvent.KEYCODE_R, false, false, false))
    }
}
