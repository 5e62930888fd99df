package com.lanvino.common.controller.presence

enum class EPresenceStatus { Available, Away, Busy, OnThePhone, Offline }
