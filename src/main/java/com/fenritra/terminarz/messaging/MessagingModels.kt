/*
 * Expands each selection into SMS and e-mail targets, skipping channels whose contact is null or
 * blank.
 */
package com.fenritra.terminarz.messaging

import com.fenritra.terminarz.data.model.Channel

/** Rozwija zaznaczenia na konkretne cele (SMS i/lub e-mail per odbiorca). */
fun List<TargetSelection>.resolve(): List<ResolvedTarget> = buildList {
    for (sel in this@resolve) {
        // Both flags and contacts yield two targets, SMS before e-mail.
        if (sel.viaSms && !sel.phone.isNullOrBlank()) {
            add(ResolvedTarget(Channel.SMS, sel.phone.trim(), sel.recipientName))
        }
        if (sel.viaEmail && !sel.email.isNullOrBlank()) {
            add(ResolvedTarget(Channel.EMAIL, sel.email.trim(), sel.recipientName))
        }
    }
}
