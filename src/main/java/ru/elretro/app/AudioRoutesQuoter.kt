package ru.elretro.app

/** Заключает строку в двойные кавычки. */
internal object AudioRoutesQuoter : (String) -> CharSequence { override fun invoke(s: String) = "\"$s\"" }
