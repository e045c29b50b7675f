package com.peldetor.android

import android.net.ConnectivityManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppJobTest {
    private val app get() = RuntimeEnvironment.getApplication() as StandVpnApp

    @Test fun crashIsWrittenHandedOnAndOnlyTheTenNewestReportsStay() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
            app.onCreate()
            val dir = File(app.filesDir, "crashes").apply { mkdirs() }
            // Eleven older reports, old0 the oldest.
            repeat(11) { File(dir, "crash-old$it.log").apply { writeText("old") }.setLastModified((it + 1) * 1000L) }
            val boom = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)

            assertEquals(listOf(boom), handedOn)
            val left = dir.listFiles()!!.map { it.name }.toSet()
            assertEquals(10, left.size)
            assertTrue("crash-old0.log" !in left && "crash-old1.log" !in left)
            val report = File(dir, left.single { !it.startsWith("crash-old") }).readText()
            assertTrue(report.contains("java.lang.IllegalStateException: boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test fun networkObserverIsRegisteredOnceAndUnregisteredOnTerminate() {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        assertEquals(1, cm.networkCallbacks.size)
        app.onTerminate()
        assertTrue(cm.networkCallbacks.isEmpty())
    }
}
