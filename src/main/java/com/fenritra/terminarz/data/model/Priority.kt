package com.fenritra.terminarz.data.model

/** Skala ważności. */
enum class Priority { PILNE_WAZNE, WAZNE, PILNE, ZWYKLE }
