package com.fenritra.terminarz.messaging

import com.fenritra.terminarz.data.model.Channel

/** Zaplanowana, pojedyncza wysyłka (po rozwinięciu kanałów dla pracownika). */
data class ResolvedTarget(
    val channel: Channel,
    val target: String,          // numer lub adres e-mail
    val name: String,
)
