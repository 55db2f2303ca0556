package com.lanmevia.sdk

/** Builds log and toast texts piece by piece. */
object MessageBuilder {
    /** A builder holding [text]; append the rest and call toString. */
    fun start(text: String): StringBuilder = StringBuilder(text)
}
