package top.ixredor.feixue.trainer.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 当前可练的工作簿：由 [FxWorkbookCloud] 从缓存与云端下发。 */
object FxWorkbooks {
    /** Compose state, so the workbook list redraws when the cloud answers. */
    var all by mutableStateOf<List<Workbook>>(emptyList()); private set

    fun setRemote(list: List<Workbook>) { all = list }
}
