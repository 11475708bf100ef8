/*
 * Keeps, for each workbook id, the set of mastered question indices in a Compose snapshot map and
 * mirrors it to SharedPreferences as a comma-separated string. init must run first: until then sp
 * is null, so mark, reset and importJson change only the in-memory map. Marks only ever
 * accumulate, reset clears one book, and export and import share the same string format.
 */
package top.ixredor.feixue.trainer.core

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

/** 题库的"已掌握"标记：按 (bookId, questionIndex) 记录，持久化到 SharedPreferences。 */
object WorkbookStore {
    private const val PREF = "fx_workbook"
    private var sp: SharedPreferences? = null
    // bookId -> 已掌握的 questionIndex 集合
    val correct: SnapshotStateMap<String, Set<Int>> = mutableStateMapOf()

    fun init(ctx: Context) {
        // Repeated init calls return here, so saved entries are loaded from disk only once.
        if (sp != null) return
        sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        sp!!.all.forEach { (k, v) ->
            val s = v as? String ?: return@forEach
            if (s.isNotBlank()) correct[k] = s.split(',').mapNotNull { it.toIntOrNull() }.toSet()
        }
    }

    fun correctOf(bookId: String): Set<Int> = correct[bookId] ?: emptySet()

    /** ok=true 时把该题记为已掌握；ok=false 时不做任何改动 */
    fun mark(bookId: String, index: Int, ok: Boolean) {
        if (!ok) return
        // Set union ignores duplicates, so marking index 2 twice still stores {2}.
        val nxt = correctOf(bookId) + index
        correct[bookId] = nxt
        sp?.edit()?.putString(bookId, nxt.sorted().joinToString(","))?.apply()
    }

    fun reset(bookId: String) {
        // The key stays in the map with an empty set, so exportJson writes it as an empty string,
        // which importJson later ignores.
        correct[bookId] = emptySet()
        sp?.edit()?.remove(bookId)?.apply()
    }

    /** 导出/导入：{bookId: "1,2,3"}；导入只做合并，不删除已有标记 */
    fun exportJson(): JSONObject {
        val o = JSONObject()
        for ((k, v) in correct) o.put(k, v.sorted().joinToString(","))
        return o
    }

    fun importJson(payload: Any) {
        if (payload !is JSONObject) return
        var changed = false
        // All imported keys share one editor, which is applied once and only if some set grew.
        val e = sp?.edit()
        for (k in payload.keys()) {
            val s = payload.optString(k)
            val add = s.split(',').mapNotNull { it.toIntOrNull() }.toSet()
            if (add.isNotEmpty()) {
                val cur = correctOf(k)
                val nxt = cur + add
                if (nxt != cur) { correct[k] = nxt; e?.putString(k, nxt.sorted().joinToString(",")); changed = true }
            }
        }
        if (changed) e?.apply()
    }
}
