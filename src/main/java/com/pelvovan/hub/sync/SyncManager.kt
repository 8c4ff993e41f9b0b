/*
 * Coordinates cloud sync for the app. It keeps the connection flags in the "hub-sync" preferences,
 * caches the OAuth token, and builds a new SyncCore for each operation from DriveRest, a
 * LocalAdapter over the repo and vault, and the file sync-state.json. Cycles, password operations,
 * trash restores, connect and disconnect all queue on one background thread and run in sequence.
 * Timers, listener delivery and completion callbacks run on the main looper. Repo hooks registered
 * at construction pass deletions to the core and schedule debounced cycles through kick, and each
 * state change ends with emit.
 */
package com.pelvovan.hub.sync

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.pelvovan.hub.CredentialVault
import com.pelvovan.hub.KeystoreBox
import com.pelvovan.hub.Profiles
import com.pelvovan.hub.StoreRepo
import com.pelvovan.hub.nowIso
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Control de sync de la app (conexión, token, timer, estado y casos
 * especiales). Toda la lógica de sync la hace el core Kotlin (SyncCore);
 * aquí solo: prefs de conexión, token OAuth, adapter local, timer y
 * resolución de casos.
 */
class SyncManager private constructor(private val ctx: Context) {
	/**
	 * Snapshot handed to listeners: passwordMode and lastSyncAt come from the core's persisted
	 * state, and the other fields come from prefs and in-memory fields.
	 */
	data class Status(
		val connected: Boolean,
		val email: String,
		val authExpired: Boolean,
		val needsPassword: Boolean,
		val passwordMode: Boolean,
		val lastSyncAt: String?,
		val lastError: String?,
		val running: Boolean,
		val mock: Boolean,
		val lastErrorExtras: JSONObject? = null,
	)

	/**
	 * Holds connected, email, authExpired, needsPassword, mock and syncFolderId; connected() gates
	 * the core hooks and every cycle.
	 */
	private val prefs = ctx.getSharedPreferences("hub-sync", Context.MODE_PRIVATE)
	private val repo = StoreRepo.get(ctx)
	private val vault = CredentialVault.get(ctx)
	private val main = Handler(Looper.getMainLooper())
	/**
	 * Single worker thread, so queued core operations run one at a time in submission order.
	 */
	private val exec = Executors.newSingleThreadExecutor()
	/**
	 * Guarded by synchronized(listeners); emit copies the list before calling out, so a listener
	 * can unregister during delivery.
	 */
	private val listeners = mutableListOf<(Status) -> Unit>()

	/** Lock de la bóveda: lo fija el host; por defecto true. */
	var isUnlocked: () -> Boolean = { true }
	/** true mientras se ejecuta un ciclo del core. */
	@Volatile
	private var applying = false

	/**
	 * Failures inside these hooks are swallowed, so a sync error does not abort the local deletion
	 * or change that triggered it.
	 */
	init {
		// Runs synchronously on the caller's thread before the repo deletes, so the core can
		// snapshot the item into trash while it still exists.
		repo.onBeforeDelete = { id ->
			if (connected()) {
				try { getCore().snapshotTrash(id) } catch (e: Exception) {}
			}
		}
		// A non-null s is recorded as a deleted store; a cycle is kicked even when disconnected,
		// and runNow then returns NOT_CONNECTED.
		repo.onUserChange = { s ->
			if (connected() && s != null) {
				try { getCore().noteStoreDeleted(s) } catch (e: Exception) {}
			}
			kick()
		}
		// Unlike the other two hooks, this one runs on the executor.
		repo.onGroupDeleted = { gid ->
			if (connected()) exec.execute {
				try { getCore().noteGroupDeleted(gid) } catch (e: Exception) {}
			}
		}
	}
	/**
	 * Volatile because it is written on the executor and read by token requests from the Drive
	 * client.
	 */
	@Volatile private var token: String? = null

	// DriveApi activo (carpeta local en modo mock)
	private fun getDrive(): DriveApi =
		if (getMock()) FolderDrive(File(ctx.filesDir, "mock-drive"))
		else DriveRest({ f -> tokenFor(f) ?: throw SyncError("AUTH_EXPIRED") }, object : DriveRest.FolderCache {
			override fun get(): String? = prefs.getString("syncFolderId", null)
			override fun set(id: String) { prefs.edit().putString("syncFolderId", id).apply() }
		})

	/** Core de sync con el estado persistido en sync-state.json. */
	private fun getCore(): SyncCore = SyncCore(
		getDrive(),
		LocalAdapter(),
		vault,
		KeystoreBox("pelvovan-hub-sync"),
		File(ctx.filesDir, "sync-state.json"),
	) { nowIso() }

	/// Token en caché o renovado; si falla, la conexión queda expirada.
	private fun tokenFor(forceRefresh: Boolean): String? {
		// Without forceRefresh the cached token is reused and no auth request is made.
		if (!forceRefresh && token != null) return token
		try {
			// The stored email is passed only if it contains "@"; otherwise null is passed.
			token = GoogleAuth.silentToken(ctx, prefs.getString("email", null)?.takeIf { "@" in it })
			return token
		} catch (e: SyncError) {
			// On failure the token is cleared and authExpired is set before rethrowing, so
			// status() shows the expiry even if a caller swallows the error.
			token = null
			markExpired(e.message ?: e.code)
			throw e
		}
	}

	fun connected() = prefs.getBoolean("connected", false)
	fun folderId(): String? = prefs.getString("syncFolderId", null)

	@Volatile private var lastError: String? = null
	@Volatile private var lastErrorExtras: JSONObject? = null
	@Volatile private var running = false

	fun status(): Status {
		// An unreadable state falls back to an empty object, which gives passwordMode false and
		// lastSyncAt null.
		val state = try { getCore().readState() } catch (e: Exception) { JSONObject() }
		return Status(
			connected = connected(),
			email = prefs.getString("email", "") ?: "",
			authExpired = prefs.getBoolean("authExpired", false),
			needsPassword = prefs.getBoolean("needsPassword", false),
			passwordMode = state.optString("mode") == "password",
			lastSyncAt = state.optString("lastSyncAt").ifEmpty { null },
			lastError = lastError,
			running = running,
			mock = getMock(),
			lastErrorExtras = lastErrorExtras,
		)
	}

	fun onStatus(l: (Status) -> Unit) { synchronized(listeners) { listeners.add(l) } }
	fun offStatus(l: (Status) -> Unit) { synchronized(listeners) { listeners.remove(l) } }
	private fun emit() {
		val s = status()
		// status() is computed on the calling thread; only delivery is posted to main.
		main.post { synchronized(listeners) { listeners.toList() }.forEach { it(s) } }
	}

	private fun markExpired(reason: String) {
		// Logs only the transition into the expired state, so repeated failures add one log entry.
		if (!prefs.getBoolean("authExpired", false)) SyncLog.add(ctx, "auth_expired", reason)
		prefs.edit().putBoolean("authExpired", true).apply()
	}

	// ---- Timer ----
	private var kickKind = "change"
	/**
	 * Reads kickKind when it fires, so the kind from the last kick wins.
	 */
	private val kickRunnable = Runnable { runNow(kind = kickKind) }
	fun kick(delayMs: Long = 2000, kind: String = "change") {
		// Debounce: each kick cancels the pending one. For example, kicks at 0 ms and 1000 ms with
		// the default 2000 ms delay give a single run at 3000 ms.
		kickKind = kind; main.removeCallbacks(kickRunnable); main.postDelayed(kickRunnable, delayMs)
	}
	private val tickRunnable = object : Runnable {
		// Reschedules itself every five minutes until stopTimer removes it.
		override fun run() { runNow(kind = "periodic"); main.postDelayed(this, 5 * 60_000L) }
	}
	/**
	 * Removing first keeps repeated startTimer calls from stacking ticks; the 1500 ms kick gives
	 * an early first run.
	 */
	fun startTimer() { main.removeCallbacks(tickRunnable); main.postDelayed(tickRunnable, 5 * 60_000L); kick(1500, "periodic") }
	fun stopTimer() { main.removeCallbacks(tickRunnable) }

	// ---- Sync ----
	/**
	 * Un ciclo en background. `after(null)` si fue bien, `after(code)` si no
	 * (code "NEEDS_DECISION" → resolver con resolveDecision).
	 */
	fun runNow(
		kind: String = "change",
		otherAccount: Boolean = false,
		previousEmail: String = "",
		email: String = "",
		decision: String? = null,
		confirmMass: Boolean = false,
		after: ((String?) -> Unit)? = null,
	) {
		// Checked on the caller's thread before queueing; in that case the callback gets
		// NOT_CONNECTED synchronously, not posted.
		if (!connected() || !isUnlocked()) { after?.invoke("NOT_CONNECTED"); return }
		exec.execute {
			// running is set and emitted before the core starts, so listeners can show progress.
			running = true; emit()
			var code: String? = null
			var extras: JSONObject? = null
			try {
				applying = true
				getCore().syncOnce(kind, otherAccount, previousEmail, email, decision, confirmMass)
				// A successful cycle clears needsPassword; if auth was expired, it also clears
				// that flag and logs auth_ok once.
				prefs.edit().putBoolean("needsPassword", false).apply()
				if (prefs.getBoolean("authExpired", false)) {
					prefs.edit().putBoolean("authExpired", false).apply()
					SyncLog.add(ctx, "auth_ok")
				}
			} catch (e: SyncError) {
				code = e.code; extras = e.extras
				if (e.code == "NEEDS_PASSWORD") prefs.edit().putBoolean("needsPassword", true).apply()
				if (e.code == "AUTH_EXPIRED") markExpired(e.message ?: e.code)
				else if (e.code !in listOf("NEEDS_DECISION", "MASS_DELETE", "MASS_UPLOAD"))
					SyncLog.add(ctx, "sync_failed", e.code)
			} catch (e: Exception) {
				code = "ERROR"; SyncLog.add(ctx, "sync_failed", e::class.java.simpleName)
			} finally {
				// Reset in finally, so a thrown error cannot leave running stuck at true.
				applying = false; running = false
			}
			lastError = code; lastErrorExtras = extras; emit()
			// after runs on main, posted after the final emit.
			if (after != null) main.post { after(code) }
		}
	}

	/** Tras la decisión del diálogo: forzar el lado. */
	fun resolveDecision(choice: String, after: ((String?) -> Unit)? = null) {
		// Only the "useLocal" choice sets confirmMass; other choices rerun the first cycle without
		// it.
		runNow(kind = "first", decision = choice, confirmMass = choice == "useLocal", after = after)
	}
	fun confirmMassDelete(after: ((String?) -> Unit)? = null) {
		runNow(kind = "full", confirmMass = true, after = after)
	}

	/**
	 * Runs on the caller's thread; any error yields an empty list.
	 */
	fun listTrash(): List<JSONObject> = try { getCore().listTrash() } catch (e: Exception) { emptyList() }
	fun restoreTrash(rid: String, after: ((String?) -> Unit)? = null) {
		exec.execute {
			var c: String? = null
			try { getCore().restoreTrash(rid) } catch (e: SyncError) { c = e.code } catch (e: Exception) { c = "ERROR" }
			// A successful restore schedules a quick cycle after 400 ms, but only while connected.
			if (c == null && connected()) kick(400)
			if (after != null) main.post { after(c) }
		}
	}

	/** Tras el token: registrar cuenta, detectar cambio y lanzar el primer sync. */
	fun onConnected(newToken: String?, mockDrive: Boolean = false, done: (String?) -> Unit) {
		exec.execute {
			val prev = prefs.getString("email", "") ?: ""
			val wasAuthExpired = prefs.getBoolean("authExpired", false)
			token = newToken
			// A SyncError here is logged and reported through done on main, and the method returns
			// before any prefs change.
			val email = try { if (mockDrive) "mock-drive@example.test" else (getDrive() as DriveRest).email() }
						catch (e: SyncError) { SyncLog.add(ctx, "connect_failed", e.code); main.post { done(e.code) }; return@execute }
			// Case-insensitive comparison; an empty previous email never counts as an account
			// change.
			val accountChange = prev.isNotEmpty() && !prev.equals(email, ignoreCase = true)
			// Cambio de cuenta: limpiar el estado y los alias.
			if (accountChange && !(wasAuthExpired && !accountChange)) {
				// The core state is reset and both alias maps are emptied, so no alias from the
				// previous account reaches the first cycle.
				getCore().disconnectState()
				try {
					val st = getCore().readState()
					st.put("aliases", JSONObject()); st.put("groupAliases", JSONObject())
					getCore().writeState(st)
				} catch (e: Exception) {}
			}
			// Flags are written before the first cycle is posted, because runNow refuses to start
			// unless connected() is true.
			prefs.edit().putBoolean("connected", true).putString("email", email)
				.putBoolean("authExpired", false).putBoolean("needsPassword", false)
				.putBoolean("mock", mockDrive).apply()
			SyncLog.add(ctx, "connected", if (mockDrive) "mock" else "")
			// Posted to main; runNow then queues the cycle on the executor, and done receives its
			// result code.
			main.post { runNow(kind = "first", otherAccount = accountChange, previousEmail = prev, email = email, after = done) }
		}
	}

	fun disconnect() {
		exec.execute {
			// The token is taken and cleared first, so later core calls cannot reuse it.
			val t = token; token = null
			if (!getMock()) GoogleAuth.forgetAccount(ctx, t)
			// A failure while resetting the core state is ignored, so the prefs still switch to
			// disconnected.
			try { getCore().disconnectState() } catch (e: Exception) {}
			prefs.edit().putBoolean("connected", false).putBoolean("authExpired", false)
				.putBoolean("needsPassword", false).putBoolean("mock", false).apply()
			lastError = null; lastErrorExtras = null
			SyncLog.add(ctx, "disconnected_local_only")
			emit()
		}
	}

	/** Anota el borrado local de una credencial y programa un sync. */
	fun noteCredDeleted(storeId: String, appId: String) {
		// Both the note and the kicked cycle go through the single worker, so the note is queued
		// before the cycle starts.
		if (connected()) exec.execute {
			try { getCore().noteCredDeleted(storeId, appId) } catch (e: Exception) {}
		}
		kick()
	}

	/** Operaciones de contraseña del core: enable/enter/disable. */
	fun passwordOp(op: String, pw: String, done: (String?) -> Unit) {
		exec.execute {
			// Starts as "ERROR", so a generic Exception, which is caught without assignment, still
			// reports ERROR.
			var code: String? = "ERROR"
			try {
				running = true; emit()
				when (op) {
					"enable" -> getCore().enablePassword(pw)
					"enter" -> getCore().enterPassword(pw)
					"disable" -> getCore().disablePassword(pw)
				}
				prefs.edit().putBoolean("needsPassword", false).apply()
				code = null
			} catch (e: SyncError) {
				if (e.code == "AUTH_EXPIRED") markExpired(e.message ?: e.code)
				code = e.code
			} catch (e: OutOfMemoryError) {
				// OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
				code = "NO_MEMORY"
			} catch (e: Exception) {
			} finally { running = false }
			// Unlike runNow, this leaves lastErrorExtras unchanged.
			lastError = code; emit()
			main.post { done(code) }
		}
	}

	/// Adapter local para el core: borra en repo, bóveda y perfiles.
	private inner class LocalAdapter : BookStores(repo.book) {
		override fun deleteLocal(id: String) {
			// The deletion reaches the repo and vault on the calling thread, and Profiles on the
			// main thread.
			repo.deleteSynced(id)
			vault.removeStore(id)
			main.post { Profiles.delete(id) }
		}
	}

	// ---- Modo mock (desactivado) ----
	private fun getMock(): Boolean = false

	companion object {
		@Volatile private var inst: SyncManager? = null
		fun get(ctx: Context): SyncManager = inst ?: synchronized(this) {
			// Double-checked locking on the volatile inst; the application context is stored, not
			// the caller's context.
			inst ?: SyncManager(ctx.applicationContext).also { inst = it }
		}
	}
}
