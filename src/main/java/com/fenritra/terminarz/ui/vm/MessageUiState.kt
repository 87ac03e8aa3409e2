/*
 * Holds a send report, intents still to launch and a sending-in-progress flag.
 */
package com.fenritra.terminarz.ui.vm

import android.content.Intent
import com.fenritra.terminarz.messaging.SendReport

data class MessageUiState(
    val report: SendReport? = null,
    val intentsToLaunch: List<Intent> = emptyList(),
    val sending: Boolean = false,
)
