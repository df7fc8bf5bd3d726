/*
 * Application class that lazily opens a single database, sets up file logging and installs a
 * process-wide exception handler at startup. onCreate plants a Timber tree that writes into a logs
 * folder under internal files. It then saves the current default uncaught exception handler and
 * installs KimsUnhandledExceptionHandler, which passes every crash on to the saved handler.
 */
package sk.jaltara.kims.pub

import android.os.Environment
import timber.log.Timber
import java.io.File
import sk.jaltara.kims.common.LocationManagerWrapper
import sk.jaltara.kims.data.KimsDatabase
import sk.jaltara.kims.data.KimsDatabaseApplication
import sk.jaltara.kims.data.user.User
import sk.jaltara.kims.data.user.UserManager

class KimsApplication : KimsDatabaseApplication() {

    private var database: KimsDatabase? = null

    private var defaultExceptionHandler: Thread.UncaughtExceptionHandler? = null

    // Ensures the application folder on external storage exists and is readable and writable
    private fun checkSdCard(): Boolean {
        // A read-only mount fails at once. Otherwise the folder is created if it is absent, and
        // the result depends on its access rights.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED_READ_ONLY) {
            return false
        }
        val dir = File(Environment.getExternalStorageDirectory(), "/$APPLICATION_FOLDER")
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir.canRead() && dir.canWrite()
    }

    override fun getApplicationFolder() : String? {
        return APPLICATION_FOLDER
    }

    /**
     * Synchronized so that concurrent first calls create only one KimsDatabase.
     */
    @Synchronized
    override fun getDatabase(): KimsDatabase {
        if (database == null) {
            database = KimsDatabase(this)
            Timber.d("getDatabase instantiated fresh copy")
        }
        return database!!
    }

    fun getCurrentUser(): User? {
        return UserManager(this).currentUser
    }

    override fun onCreate() {
        super.onCreate()

        val dir = File(filesDir, "logs")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        Timber.plant(FileLoggingTree(dir))

        // The previous handler must be read before it is replaced. Reading it afterwards would
        // return the new handler, which would then call itself.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(KimsUnhandledExceptionHandler())

        // Called for its side effect of creating the shared location wrapper early, with this
        // application as context.
        LocationManagerWrapper.getInstance(this)
    }

    inner class KimsUnhandledExceptionHandler: Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread?, ex: Throwable?) {
            defaultExceptionHandler!!.uncaughtException(thread, ex)
        }
    }

    companion object {
        const val APPLICATION_FOLDER = "KIMSPublic"
    }
}
