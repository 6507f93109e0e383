/*
 * Exposes the activity's unlock as a no-argument function value.
 */
package ru.elretro.app

internal class UnlockAction(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() = receiver.unlock()
}
