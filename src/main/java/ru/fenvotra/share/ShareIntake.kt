/*
 * Stores what another app shares into a local queue and reads it back. consume creates a folder
 * named by an uppercase UUID under filesDir/Shared, copies each shared stream into it, and writes
 * manifest.json last, listing image, file, url or text items. pending scans those folders, deletes
 * ones older than a day, and turns each manifest into maps with file URIs added. remove deletes
 * one folder by id. consume marks the Intent it reads, so a second call with the same Intent
 * object returns null.
 */
package ru.fenvotra.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Принимает поток Поделиться в локальную очередь приложения: файлы копируются
// в отдельную папку, текст и ссылки записываются в manifest.json.
object ShareIntake {
    /**
     * Extra key written into the incoming Intent itself to mark it as already handled.
     */
    private const val CONSUMED = "ru.fenvotra.share.consumed"
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private const val MAX_AGE_MS = 24L * 60 * 60 * 1000
    private val URL_ONLY = Regex("""^https?://\S+$""", RegexOption.IGNORE_CASE)

    private fun root(context: Context): File = File(context.filesDir, "Shared")

    // Сохраняет пришедшие через Поделиться данные и возвращает id элемента
    // или null, когда в Intent ничего общего нет либо уже его забрали.
    fun consume(context: Context, intent: Intent): String? {
        val action = intent.action
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return null
        if (intent.getBooleanExtra(CONSUMED, false)) return null
        // The mark is set before any copying, so the Intent counts as handled even when nothing
        // ends up saved.
        intent.putExtra(CONSUMED, true)

        val id = UUID.randomUUID().toString().uppercase()
        val dir = File(root(context), id)
        dir.mkdirs()
        val items = JSONArray()
        val uris = ArrayList<Uri>()
        if (action == Intent.ACTION_SEND_MULTIPLE) {
            streamList(intent)?.let { uris.addAll(it) }
        } else {
            stream(intent)?.let { uris.add(it) }
        }
        // Names already given in this folder; uniqueName adds to it so that two shared files never
        // overwrite each other.
        val used = HashSet<String>()
        for ((index, uri) in uris.withIndex()) {
            try {
                // Файлы из собственной папки приложения через Поделиться не принимаются.
                if (uri.scheme == "file" && File(uri.path ?: "").canonicalFile.startsWith(context.dataDir.canonicalFile)) continue
                // The MIME type comes from the resolver first, then from the Intent's declared
                // type, and last falls back to octet-stream.
                val type = context.contentResolver.getType(uri) ?: (intent.type ?: "application/octet-stream")
                val rawName = displayName(context, uri) ?: defaultName(index, type)
                val name = uniqueName(rawName, used)
                val destination = File(dir, name)
                // When no stream can be opened, continue skips the item and no manifest entry is
                // written for it.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    destination.outputStream().use { output -> input.copyTo(output) }
                } ?: continue
                // "file" and "name" both hold the final unique name, and size is read from the
                // copied file.
                items.put(JSONObject()
                    .put("kind", if (type.startsWith("image/")) "image" else "file")
                    .put("file", name).put("name", name).put("type", type)
                    .put("size", destination.length()))
            } catch (_: Exception) {
                // Один недоступный файл не должен ронять всю отправку.
            }
        }
        // The subject becomes the link title, or it is put in front of the text unless the text
        // already contains it. For example, "Note" and "hi" become "Note\nhi".
        val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)?.trim().orEmpty()
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.trim().orEmpty()
        if (text.isNotEmpty()) {
            if (URL_ONLY.matches(text)) {
                val link = JSONObject().put("kind", "url").put("url", text)
                if (subject.isNotEmpty()) link.put("title", subject)
                items.put(link)
            } else {
                items.put(JSONObject().put("kind", "text").put("text",
                    if (subject.isNotEmpty() && !text.contains(subject)) "$subject\n$text" else text))
            }
        }
        // When nothing was saved, the empty folder is removed so that pending never sees it.
        if (items.length() == 0) { dir.deleteRecursively(); return null }
        val manifest = JSONObject().put("version", 1).put("source", "android")
            .put("createdAt", System.currentTimeMillis()).put("items", items)
        // Written last, so pending skips any folder whose copy did not finish.
        File(dir, "manifest.json").writeText(manifest.toString())
        return id
    }

    // Необработанные элементы очереди; устаревшие папки при этом удаляются.
    fun pending(context: Context): List<Map<String, Any?>> {
        // A missing Shared folder gives an empty list.
        val dirs = root(context).listFiles()?.filter { it.isDirectory } ?: return emptyList()
        val now = System.currentTimeMillis()
        return dirs.mapNotNull { dir ->
            if (now - dir.lastModified() > MAX_AGE_MS) { dir.deleteRecursively(); return@mapNotNull null }
            val manifestFile = File(dir, "manifest.json")
            if (!manifestFile.exists()) return@mapNotNull null
            // A manifest that cannot be parsed is skipped but left on disk.
            val manifest = try { JSONObject(manifestFile.readText()) } catch (_: Exception) { return@mapNotNull null }
            val itemsJson = manifest.optJSONArray("items") ?: JSONArray()
            val items = ArrayList<Map<String, Any?>>()
            for (index in 0 until itemsJson.length()) {
                val item = itemsJson.optJSONObject(index) ?: continue
                val map = mutableMapOf<String, Any?>()
                item.keys().forEach { key -> map[key] = item.opt(key) }
                val name = item.optString("file", "")
                // A uri is added only for a plain name with no slash, and it points inside this
                // item's folder.
                if (name.isNotEmpty() && !name.contains('/')) map["uri"] = Uri.fromFile(File(dir, name)).toString()
                items.add(map)
            }
            mapOf("id" to dir.name, "version" to manifest.optInt("version", 1),
                "source" to manifest.optString("source", "android"),
                "createdAt" to manifest.optLong("createdAt", dir.lastModified()).toDouble(),
                "items" to items)
        }
    }

    // Удаляет элемент очереди; id с разделителями пути игнорируются.
    fun remove(context: Context, id: String) {
        // Rejects empty ids and ids containing a slash or "..", so only a direct child of Shared
        // can be deleted.
        if (id.isEmpty() || id.contains('/') || id.contains("..")) return
        File(root(context), id).deleteRecursively()
    }

    /**
     * On API 33 and above the typed getter is used; older versions use the untyped one and cast.
     */
    @Suppress("DEPRECATION")
    private fun stream(intent: Intent): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else intent.getParcelableExtra(Intent.EXTRA_STREAM) as? Uri

    @Suppress("DEPRECATION")
    private fun streamList(intent: Intent): List<Uri>? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)

    private fun displayName(context: Context, uri: Uri): String? {
        // file URIs use their last path segment, and other schemes query DISPLAY_NAME. A failing
        // query gives null.
        val raw = if (uri.scheme == "file") uri.lastPathSegment else try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        } catch (_: Exception) { null }
        // Slashes become underscores, and blank, "." or ".." yield null, so the caller uses
        // defaultName.
        return raw?.replace('/', '_')?.takeIf { it.isNotBlank() && it != "." && it != ".." }
    }

    private fun defaultName(index: Int, mime: String): String {
        val extension = when {
            mime == "image/jpeg" -> "jpg"
            // "image/png" gives "png" and "image/svg+xml" gives "svg".
            mime.startsWith("image/") -> mime.substringAfter('/').substringBefore('+')
            mime == "application/pdf" -> "pdf"
            else -> "bin"
        }
        // The index is zero-based, so the first stream is numbered 1.
        return "Файл ${index + 1}.$extension"
    }

    private fun uniqueName(name: String, used: MutableSet<String>): String {
        // "manifest.json" is reserved, so a shared file with that name becomes "manifest
        // (2).json".
        if (used.add(name) && name != "manifest.json") return name
        var counter = 2
        while (true) {
            // A dot at position 0 does not count, so ".cfg" becomes ".cfg (2)" while "a.pdf"
            // becomes "a (2).pdf".
            val candidate = if (name.lastIndexOf('.') > 0) {
                val dot = name.lastIndexOf('.')
                "${name.substring(0, dot)} ($counter)${name.substring(dot)}"
            } else "$name ($counter)"
            if (used.add(candidate) && candidate != "manifest.json") return candidate
            counter++
        }
    }
}
