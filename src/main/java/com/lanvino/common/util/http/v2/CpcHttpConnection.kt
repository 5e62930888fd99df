package com.lanvino.common.util.http.v2

import java.net.HttpURLConnection

/** The app's HTTP connection. */
typealias CpcHttpConnection = HttpURLConnection
