package com.lanvino.common.controller.remotesync

import io.reactivex.Observable

enum class ERemoteSyncState { Disconnected, Connected }

/** The XMPP message sync's state; remote sync comes with chat rooms, so it stays disconnected for now. */
class XmppSyncUiHelper {
    val mergedState: Observable<ERemoteSyncState> = Observable.just(ERemoteSyncState.Disconnected)
}
