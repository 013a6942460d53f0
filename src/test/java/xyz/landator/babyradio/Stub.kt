package xyz.landator.babyradio

import java.io.File

/** Starts stubs/RelayStub.java on a free port of this machine and points the app's base URLs at it. */
object Stub {
    fun start(): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "-Djava.awt.headless=true", "stubs/RelayStub.java").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val line = p.inputStream.bufferedReader().readLine() ?: error("relay stub did not start")
        val base = line.substringAfter(" on ")
        System.setProperty("babyradio.api", base)
        System.setProperty("babyradio.babyface", base)
        return base
    }

    private val started by lazy { System.getProperty("babyradio.api") ?: start() }

    /** The stub the app talks to: one that -Dbabyradio.api names, else one started for this run. */
    val base: String get() { started; return System.getProperty("babyradio.api") }
}
