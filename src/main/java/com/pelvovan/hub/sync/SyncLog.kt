/*
 * Appends timestamped, redacted diagnostic lines to an app-private file and reads them back. Every
 * file error is swallowed, so logging never throws into its caller, and read returns "" on
 * failure.
 */
package com.pelvovan.hub.sync

import android.content.Context
import com.pelvovan.hub.nowIso
import java.io.File

// Log diagnóstico: sync.log en filesDir. Pasados 64000 bytes se recorta a las últimas 300 líneas.
object SyncLog {
    fun add(ctx: Context, event: String, reason: String = "") {
        try {
            val f = File(ctx.filesDir, "sync.log")
            // Redaction runs before the cut to 60 and 200 characters, so a "[redacted]" marker
            // counts toward those limits.
            f.appendText("${nowIso()} ${redact(event).take(60)} ${redact(reason).take(200)}\n")
            if (f.length() > 64000) f.writeText(f.readLines().takeLast(300).joinToString("\n", postfix = "\n"))
        } catch (_: Exception) {}
    }
    // Tokens de Google (ya29.…, 1//…, JWT eyJ…), "bearer …", "*_token…" y cadenas alfanuméricas
    // largas (≥40) pasan a "[redacted]" antes de escribir.
    private val TOKENISH = Regex(
        "(?i)(ya29\\.[\\w.-]+|1//[\\w.-]+|eyJ[\\w-]+\\.[\\w.-]+|bearer\\s+\\S+" +
        "|(access|refresh|id)_token\\S*|[A-Za-z0-9_-]{40,})")
    fun redact(s: String) = s.replace(TOKENISH, "[redacted]")
    fun read(ctx: Context): String = try { File(ctx.filesDir, "sync.log").readText() } catch (_: Exception) { "" }
}
