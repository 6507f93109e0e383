/*
 * Runs PIN setup in two entries. The first PIN is held in first, and a mismatch clears it with an
 * error. A match stores a fresh UUID salt and the salted hash in prefs, then calls done.
 */
package ru.elretro.app

import java.util.UUID
import kotlin.jvm.internal.Ref

internal class PinSetupStep(
    private val first: Ref.ObjectRef<String>,
    private val padRef: Ref.ObjectRef<PinPad>,
    private val activity: MainActivity,
    private val done: () -> Unit,
) : (String) -> Unit {
    override fun invoke(pin: String) {
        if (first.element.isEmpty()) { first.element = pin; padRef.element.say("Повторите код") } else if (pin != first.element) {
            first.element = ""
            padRef.element.say("Придумайте код из 4 цифр", "Коды не совпали")
        } else {
            val salt = UUID.randomUUID().toString()
            activity.prefs().edit().putString("pin_salt", salt).putString("pin_hash", PinPad.hash(pin, salt)).apply()
            done()
        }
    }
}
