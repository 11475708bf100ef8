/*
 * Holds user-made favourite folders for loading history, plus which folder each record belongs to,
 * as Compose snapshot state so the UI recomposes on change. init loads both from SharedPreferences
 * once. Every mutator edits the in-memory state and then calls persist, which rewrites both
 * strings whole. Until init has run, changes stay in memory only. Each string stores entries
 * joined by ';', with key and value split at the first '|'.
 */
package top.ixredor.feixue.trainer.core

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * 加载历史的收藏夹（持久化）。
 * 一条记录可归一夹或不归。
 */
object FavFolderStore {
    private const val PREF = "fx_fav_folder"
    private const val K_FOLDERS = "folders"
    private const val K_ASSIGN = "assign"

    val folders: SnapshotStateList<FavFolder> = mutableStateListOf()
    /** recordId → folderId（一条最多一夹；缺省=不归夹）。 */
    val assign: SnapshotStateMap<Long, String> = mutableStateMapOf()

    private var sp: SharedPreferences? = null
    fun init(ctx: Context) {
        // Repeat calls are no-ops, so a second init never adds the saved folders again.
        if (sp != null) return
        sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val folderText = sp!!.getString(K_FOLDERS, "") ?: ""
        // For example "17|A;18|B" gives two folders; a piece with no '|', or with '|' first, is
        // skipped.
        if (folderText.isNotBlank()) folderText.split(';').forEach { p ->
            val i = p.indexOf('|'); if (i > 0) folders += FavFolder(p.substring(0, i), p.substring(i + 1))
        }
        val assignText = sp!!.getString(K_ASSIGN, "") ?: ""
        if (assignText.isNotBlank()) assignText.split(';').forEach { p ->
            val i = p.indexOf('|')
            // Entries whose record id does not parse as a Long are dropped.
            if (i > 0) p.substring(0, i).toLongOrNull()?.let { assign[it] = p.substring(i + 1) }
        }
    }

    private fun persist() {
        // No-op before init.
        val s = sp ?: return
        s.edit()
            .putString(K_FOLDERS, folders.joinToString(";") { "${it.id}|${it.name}" })
            .putString(K_ASSIGN, assign.entries.joinToString(";") { "${it.key}|${it.value}" })
            .apply()
    }

    /** 新建自定义夹；空名或同名返回 null。 */
    fun create(name: String): FavFolder? {
        val n = name.trim(); if (n.isEmpty()) return null
        if (folders.any { it.name == n }) return null
        // The id is the current epoch millis as text.
        val f = FavFolder(System.currentTimeMillis().toString(), n)
        folders += f; persist(); return f
    }

    fun rename(id: String, name: String) {
        val n = name.trim(); if (n.isEmpty()) return
        val i = folders.indexOfFirst { it.id == id }; if (i < 0) return
        folders[i] = folders[i].copy(name = n); persist()
    }

    /** 删夹：其下记录自动解绑（不归夹）。 */
    fun remove(id: String) {
        folders.removeAll { it.id == id }
        // Keys are copied out first so the map is not changed while its entries are being
        // iterated.
        assign.entries.filter { it.value == id }.map { it.key }.forEach { assign.remove(it) }
        persist()
    }

    /**
     * Null when the record is unassigned or its folder id no longer exists.
     */
    fun folderOf(recordId: Long): FavFolder? = assign[recordId]?.let { id -> folders.firstOrNull { it.id == id } }

    fun put(recordId: Long, folderId: String?) {
        // A null or blank folder id clears the assignment.
        if (folderId.isNullOrBlank()) assign.remove(recordId) else assign[recordId] = folderId
        persist()
    }

    fun countOf(folderId: String): Int = assign.entries.count { it.value == folderId }
}
