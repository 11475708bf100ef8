/*
 * SQLite helper at schema version 1 that creates a K-line table and a stock-name table. klines has
 * one row per (code, date) pair, and stocks has one row per code.
 */
package top.ixredor.feixue.trainer.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** 本地 K 线库，表 klines(code,date,open,close,high,low,volume) 与 stocks(code,name)。 */
class KlineDb(ctx: Context) : SQLiteOpenHelper(ctx, "feixue_kline.db", null, 1) {
    companion object {
        const val T_KLINES = "klines"
        const val T_STOCKS = "stocks"
    }
    /**
     * SQLiteOpenHelper calls this only when the database file is first created.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Because of the composite key, a second row for the same code and date conflicts.
        db.execSQL(
            "CREATE TABLE $T_KLINES(code TEXT, date TEXT, open REAL, close REAL, high REAL, low REAL, volume REAL, PRIMARY KEY(code, date))")
        db.execSQL("CREATE TABLE $T_STOCKS(code TEXT PRIMARY KEY, name TEXT)")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
