/*
 * Supplies LdapContactNameFormatter instances built from the shared name-arrangement and sort
 * settings. getCurrent takes a one-off snapshot of the current values. getFlowable emits a new
 * formatter each time either setting changes, once both have produced a value, and keeps only the
 * latest under backpressure.
 */
package com.lanvino.common.controller.contacts.ldap

import com.lanvino.common.controller.contacts.CommonNameFormatterHolder
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.rxkotlin.Flowables

class LdapContactNameFormatterHolder(
    private val commonNameFormatterHolder: CommonNameFormatterHolder
) {
    fun getCurrent() =
        LdapContactNameFormatter(
            commonNameFormatterHolder.contactNamesArrangementCurrent,
            commonNameFormatterHolder.contactsSortByCurrent
        )

    fun getFlowable(): Flowable<LdapContactNameFormatter> =
        Flowables.combineLatest(
            commonNameFormatterHolder.contactNamesArrangement.toFlowable(BackpressureStrategy.LATEST),
            commonNameFormatterHolder.contactsSortBy.toFlowable(BackpressureStrategy.LATEST)
        ).map { (contactNamesArrangement, contactsSortBy) ->
            LdapContactNameFormatter(contactNamesArrangement, contactsSortBy)
        }
}
