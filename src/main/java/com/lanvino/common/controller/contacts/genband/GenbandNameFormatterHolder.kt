/*
 * Builds GenbandNameFormatter values from the name arrangement and sort order held by a
 * CommonNameFormatterHolder, either as a one-off snapshot or as a stream.
 */
package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.controller.contacts.CommonNameFormatterHolder
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.rxkotlin.Flowables

class GenbandNameFormatterHolder(
        private val  commonNameFormatterHolder: CommonNameFormatterHolder
){
    /**
     * A fresh formatter is built on every read from the holder's current values.
     */
    val current
        get() = GenbandNameFormatter(
                commonNameFormatterHolder.contactNamesArrangementCurrent,
                commonNameFormatterHolder.contactsSortByCurrent
        )



    /**
     * Each access builds a new Flowable. combineLatest emits nothing until both sources have
     * emitted, then one formatter per change of either, and LATEST keeps only the newest pair for
     * a slow subscriber.
     */
    val flowable: Flowable<GenbandNameFormatter>
        get() = Flowables
                .combineLatest(
                        commonNameFormatterHolder.contactNamesArrangement.toFlowable(BackpressureStrategy.LATEST),
                        commonNameFormatterHolder.contactsSortBy.toFlowable(BackpressureStrategy.LATEST)
                )
                .map { (contactNamesArrangement, contactsSortBy) ->
            GenbandNameFormatter(
                    contactNamesArrangement, contactsSortBy
            )
        }
}
