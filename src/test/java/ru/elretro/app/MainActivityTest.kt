/*
 * Checks which page the activity opens, that the widget layout inflates, and that every generated
 * resource ID resolves back to its own name.
 */
package ru.elretro.app

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // Other tests point the app at their stand-in server.
    @Before fun defaultServer() { System.clearProperty("impulse.server") }

    /**
     * The intent's URL wins; without data, the server root loads.
     */
    @Test fun opensTheUrlItsIntentCarriesElseTheStartPage() {
        val tasks = "https://app.company.example/erp/tasks"
        assertEquals(tasks, loaded(launch(Intent(Intent.ACTION_VIEW, Uri.parse(tasks)))))
        assertEquals("https://app.company.example/", loaded(launch()))
    }

    @Test fun widgetLayoutInflates() {
        // t4 is the last of the five task lines that the widget tests also read.
        assertNotNull(LayoutInflater.from(app).inflate(R.layout.tasks_widget, null).findViewById(R.id.t4))
    }

    /**
     * For each nested R class and each field, the int ID must resolve to
     * "ru.elretro.app:type/name".
     */
    @Test fun everyIdInRResolvesToItsOwnName() {
        R::class.java.declaredClasses.forEach { c ->
            c.declaredFields.forEach { f -> assertEquals("ru.elretro.app:${c.simpleName}/${f.name}", app.resources.getResourceName(f.getInt(null))) }
        }
    }
}
