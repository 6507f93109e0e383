package ru.elretro.app

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** Передача входа со страницы и PIN-экраны. */
@RunWith(RobolectricTestRunner::class)
class PinTest {
    /**
     * The same preferences the activity reads through prefs().
     */
    private val prefs = PushService.prefs(app)

    private fun locked(): MainActivity {
        // commit writes synchronously, so the keys are stored before launch checks them.
        prefs.edit().putString("pin_salt", "s").putString("pin_hash", PinPad.hash("2580", "s")).commit()
        return launch()
    }

    @Test fun handOverStoresTokenAndStartsPush() {
        val a = launch()
        bridge(a).device("tok")
        assertEquals("tok", prefs.getString("device", null))
        // The hand-over starts PushService, seen as the next started service.
        assertEquals(PushService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("Придумайте код из 4 цифр", padText(a, 1))
    }

    @Test fun setupStoresHashOfPinEnteredTwice() {
        val a = launch(); bridge(a).device("tok")
        type(a, "1234"); type(a, "4321")
        // A mismatched second entry shows an error and stores nothing.
        assertEquals("Коды не совпали", padText(a, 2))
        assertFalse(prefs.contains("pin_hash"))
        // Setup starts over: the next entry is taken as the first, and then the pad asks for a
        // repeat.
        type(a, "1234"); assertEquals("Повторите код", padText(a, 1))
        type(a, "1234")
        // The salt is created during setup, so the test reads it back to recompute the expected
        // hash.
        assertEquals(PinPad.hash("1234", prefs.getString("pin_salt", null)!!), prefs.getString("pin_hash", null))
        assertNull(pad(a))
    }

    @Test fun unlockWithRightPinOnly() {
        val a = locked()
        assertEquals("Введите код", padText(a, 1))
        type(a, "1111")
        assertEquals("Неверный код", padText(a, 2))
        type(a, "2580")
        assertNull(pad(a))
    }

    @Test fun fingerprintOnlyWithStrongBiometricsAndUnlocks() {
        val bio = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        // Biometrics that can authenticate but only as weak must still give no ☝ key.
        bio.setCanAuthenticate(true); bio.setAuthenticatorType(BIOMETRIC_WEAK)
        assertFalse(keys(locked()).any { it.text == "☝" })
        bio.setAuthenticatorType(BIOMETRIC_STRONG)
        val a = locked()
        // Tapping ☝ opens the prompt, and a successful session removes the pad on the main thread.
        type(a, "☝")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); await("разблокировка") { pad(a) == null }
    }

    @Test fun forgotSignsOut() {
        val (stub, token) = stand()
        prefs.edit().putString("device", token).commit()
        val a = locked()
        (pad(a)!!.getChildAt(5) as TextView).performClick()
        assertFalse(prefs.contains("device") || prefs.contains("pin_hash") || prefs.contains("pin_salt"))
        assertNull(pad(a))
        assertEquals("${stub.url}/", loaded(a))
        // Revocation reaches the server off the main thread, so the test waits until the stub no
        // longer knows the token.
        await("отзыв токена") { !stub.knows(token) }
        stub.close()
    }
}
