package com.fenritra.terminarz.data.model

/**
 * POLAUTOMAT — aplikacja przygotowuje wiadomość, ale wysyłkę zatwierdza użytkownik.
 * AUTOMAT    — aplikacja wysyła sama, bez interwencji użytkownika.
 */
enum class SendMode { POLAUTOMAT, AUTOMAT }
