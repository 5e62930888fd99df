package com.lanvino.common.controller.calllog.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.DeleteDao
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogDao
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import io.reactivex.Flowable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.reactive.asPublisher

/** The app's call logs: the calls of each settings owner and their push-to-talk calls. */
@Database(entities = [CallLogEntity::class, PttCallLogEntity::class], version = 1, exportSchema = false)
abstract class CallLogDatabase : RoomDatabase() {
    abstract fun callLogDao(): CallLogBaseDao

    abstract fun hardDeleteDao(): DeleteDao

    abstract fun pttCallLogDao(): PttCallLogDao

    companion object {
        fun create(context: Context): CallLogDatabase =
            Room.databaseBuilder(context, CallLogDatabase::class.java, "call_log.db").build()
    }
}

/** Room's query stream as a Flowable: each change of the table emits the query's result again. */
fun <T : Any> Flow<T>.asFlowable(): Flowable<T> = Flowable.fromPublisher(asPublisher())
