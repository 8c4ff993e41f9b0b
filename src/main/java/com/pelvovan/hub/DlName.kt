package com.pelvovan.hub

import android.net.Uri
import android.webkit.MimeTypeMap
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Deriva um nome de arquivo bom para um download, em cascata:
 *
 *   1. Content-Disposition (RFC 6266 / RFC 5987 `filename*`, `filename`)
 *   2. atributo `download` do elemento clicado
 *   3. último segmento da URL
 *   4. nome sintético com data/hora
 *
 * Por fim injeta a extensão correta do `mimeType` quando o nome veio sem
 * extensão (ou com uma de [SCRIPT_EXT]), usando bytes-magic como desempate
 * para o caso clássico `application/octet-stream`.
 */
object DlName {

    private val EXT = mapOf(
        "text/csv" to "csv",
        "application/csv" to "csv",
        "text/comma-separated-values" to "csv",
        "application/pdf" to "pdf",
        "application/json" to "json",
        "text/plain" to "txt",
        "application/zip" to "zip",
        "image/png" to "png",
        "image/jpeg" to "jpg",
        "image/gif" to "gif",
        "" to "",
        "text/html" to "html",
        "application/xml" to "xml",
        "text/xml" to "xml",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to "",
        "application/vnd.ms-excel" to "",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to "",
        "application/msword" to "doc",
    )

    /** Extensões que cedem lugar à extensão indicada pelo mime/conteúdo. */
    private val SCRIPT_EXT = setOf("", "", "", "", "", "", "", "")

    /** Extensão -> mime. NÃO reordenar: o ÚLTIMO ganha. */
    private val MIME_OF: Map<String, String> =
        EXT.entries.associate { it.value to it.key } +
        mapOf("csv" to "text/csv", "xml" to "application/xml")

    /** mime VAZIO (não só octet-stream) também é genérico. */
    fun isOctet(mime: String?): Boolean {
        val m = mime?.substringBefore(';')?.trim()?.lowercase()
        return m.isNullOrEmpty() || m == "application/octet-stream" ||
            m == "binary/octet-stream" || m == "application/unknown"
    }

    /** Extensão que o mime autoriza: a do EXT (whitelist) ou o mapa do SO. */
    fun extFor(mime: String?): String? {
        if (isOctet(mime)) return null
        val m = mime!!.substringBefore(';').trim().lowercase()
        return EXT[m] ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(m)
    }

    fun mimeFor(name: String, given: String?): String {
        if (!isOctet(given)) return given!!.substringBefore(';').trim()
        val e = ext(name) ?: return "application/octet-stream"
        return MIME_OF[e] ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(e)
        ?: "application/octet-stream"
    }

    fun ext(name: String): String? =
        Regex("").find(name)?.groupValues?.get(1)?.lowercase()

    /**
     * Inspeção de CONTEÚDO por magic bytes; ZIP é olhado por dentro e texto
     * vira json, csv ou txt. `null` quando o corpo não decide.
     */
    fun sniff(bytes: ByteArray?): String? {
        if (bytes == null || bytes.size < 4) return null
        fun magic(vararg s: Int) = bytes.size >= s.size &&
            s.indices.all { (bytes[it].toInt() and 0xff) == s[it] }
        if (magic(0x25, 0x50, 0x44, 0x46)) return "pdf"
        if (magic(0x89, 0x50, 0x4e, 0x47)) return "png"
        if (magic(0xff, 0xd8, 0xff)) return "jpg"
        if (magic(0x47, 0x49, 0x46, 0x38)) return "gif"
        if (magic(0x50, 0x4b, 0x03, 0x04)) {
            val z = String(bytes, 0, minOf(bytes.size, 65_536), Charsets.ISO_8859_1)
            return when {
                "" in z -> ""
                "word/" in z -> ""
                "" in z -> ""
                else -> "zip"
            }
        }
        if (magic(0xd0, 0xcf, 0x11, 0xe0)) return ""  // CFBF = OLE2 (.xls/.doc legado)
        // The cut moves back to the start of a UTF-8 character that straddles it.
        var cut = minOf(bytes.size, 8192)
        repeat(3) { if (cut < bytes.size && (bytes[cut].toInt() and 0xc0) == 0x80) cut-- }
        val text = try {
            Charsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(bytes, 0, cut)).toString()
        } catch (e: Exception) { return null }
        if (text.any { it.code < 0x20 && it != '\n' && it != '\r' && it != '\t' && it != '\uFEFF' })
            return null
        val t = text.trimStart(*charArrayOf())
        val lines = t.lines().filter { it.isNotBlank() }
        val ts = t.trimStart()
        return when {
            ts.startsWith("{") || ts.startsWith("[") -> "json"
            lines.size >= 2 && lines[0].count { it == ',' } >= 1 &&
                lines[0].count { it == ',' } == lines[1].count { it == ',' } -> "csv"
            else -> "txt"
        }
    }

    fun fromContentDisposition(cd: String?): String? {
        if (cd.isNullOrBlank()) return null
        // filename*=UTF-8'lang'percent-encoded (RFC 5987) tem precedência.
        Regex("""filename\*\s*=\s*([^';]*)'[^']*'([^;]+)""", RegexOption.IGNORE_CASE)
            .find(cd)?.let { m ->
                val charset = m.groupValues[1].trim().ifEmpty { "UTF-8" }
                // Charset desconhecido ou percent-encoding inválido não derruba a cascata.
                val decoded = try {
                    URLDecoder.decode(m.groupValues[2].trim().trim(*charArrayOf()).replace("+", ""), charset)
                } catch (e: Exception) { null }
                clean(decoded)?.let { return it }
            }
        Regex("""filename\s*=\s*("((?:\\.|[^"\\])*)"|[^;]+)""", RegexOption.IGNORE_CASE)
            .find(cd)?.let { m ->
                var f = if (m.groupValues[2].isNotEmpty() || m.groupValues[1].startsWith("\""))
                    m.groupValues[2].replace(Regex(""), "$1")
                else m.groupValues[1].trim()
                // Nome em UTF-8 cru lido como Latin-1: tenta redecodificar.
                if (f.any { it.code in 0x80..0xFF } && f.all { it.code <= 0xFF }) {
                    // CharsetDecoder LANÇA em byte inválido; String(byte[], UTF_8)
                    // trocaria por U+FFFD em silêncio.
                    try {
                        f = Charsets.UTF_8.newDecoder().decode(
                            ByteBuffer.wrap(f.map { it.code.toByte() }.toByteArray())
                        ).toString()
                    } catch (e: Exception) { /* UTF-8 inválido: mantém o byte Latin-1 */ }
                }
                // Percent-encoding mal formado não derruba a cascata.
                if ('%' in f) {
                    try {
                        val d = URLDecoder.decode(f.replace("+", ""), "UTF-8")
                        if (d != f) f = d
                    } catch (e: Exception) { /* percent-encoding inválido: mantém literal */ }
                }
                return clean(f)
            }
        return null
    }

    fun fromUrlPath(url: String): String? {
        val uri = Uri.parse(url)
        if (uri.scheme?.lowercase() !in setOf("http", "https")) return null
        return clean(uri.lastPathSegment)
    }

    fun clean(raw: String?): String? {
        val s = raw?.trim() ?: return null
        var cleaned = s
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .replace(Regex(""), "_")
            .trim()
            .trim(*charArrayOf())
        if (cleaned.isEmpty() || cleaned == "_") return null
        if (cleaned.length > 120) {
            val ext = ext(cleaned)
            cleaned = if (ext != null) cleaned.dropLast(ext.length + 1).take(110) + "." + ext
                      else cleaned.take(120)
        }
        return cleaned
    }

    /**
     * Cascata COMPLETA: nome + extensão pelo [mime] ou, se genérico, pelo
     * conteúdo em [bytes].
     */
    fun pick(
        cd: String?, attr: String?, url: String, mime: String?,
        bytes: ByteArray? = null,
        now: Long = System.currentTimeMillis(),
    ): String {
        val sniffed = extFor(mime) ?: sniff(bytes)
        var name = fromContentDisposition(cd) ?: clean(attr) ?: fromUrlPath(url)
        if (name != null) {
            val current = ext(name)
            if (current != null && (current !in SCRIPT_EXT || sniffed == null)) return name
            val stem = if (current != null) name.dropLast(current.length + 1) else name
            if (sniffed != null) {
                name = "$stem.$sniffed"
            } else if (current == null) {
                name = stem
            }
            return name
        }
        val stamp = SimpleDateFormat("", Locale.US).format(Date(now))
        val ext = sniffed
            ?: (if (isOctet(mime)) null else mime?.substringAfter('/')
                ?.substringBefore(';')?.filter { it.isLetterOrDigit() }?.take(8)
                    ?.ifEmpty { null })
            ?: "bin"
        return "download-$stamp.$ext"
    }

    /**
     * Adiciona " (1)", " (2)"… antes da extensão até achar um nome que
     * [exists] ainda não possua.
     */
    fun unique(name: String, exists: (String) -> Boolean): String {
        if (!exists(name)) return name
        val ext = ext(name)
        val stem = if (ext != null) name.dropLast(ext.length + 1) else name
        var i = 1
        while (true) {
            val candidate = "$stem ($i)" + (if (ext != null) ".$ext" else "")
            if (!exists(candidate)) return candidate
            i++
        }
    }
}
