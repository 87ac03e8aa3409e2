/*
 * Defines the Room database at schema version 6 over six entity tables, together with a lazily
 * built singleton and the migrations that upgrade older files one version at a time. Room chains
 * the steps, so a version 3 file passes through 3→4, 4→5 and 5→6 in order. The get method uses
 * double-checked locking on a volatile field, so concurrent first callers end up with one
 * instance. The build method uses the application context, so no activity is held by the
 * singleton.
 */
package com.fenritra.terminarz.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.fenritra.terminarz.data.model.Attachment
import com.fenritra.terminarz.data.model.MessageLog
import com.fenritra.terminarz.data.model.Recipient
import com.fenritra.terminarz.data.model.Stage
import com.fenritra.terminarz.data.model.Task
import com.fenritra.terminarz.data.model.TaskDependency

/**
 * Lokalna baza Room (bez szyfrowania).
 */
@Database(
    entities = [Task::class, MessageLog::class, Stage::class, TaskDependency::class,
                Attachment::class, Recipient::class],
    version = 6,
    exportSchema = true,
)
/**
 * This lets the entities keep their enum fields in TEXT columns, stored and read by constant name.
 */
@TypeConverters(Converters::class)
abstract class TerminarzDatabase : RoomDatabase() {
    abstract fun taskDao(): TaskDao
    abstract fun messageDao(): MessageDao

    companion object {
        @Volatile private var INSTANCE: TerminarzDatabase? = null

        // Flaga statusu szyfrowania; baza jest budowana niezaszyfrowana.
        const val ENCRYPT_DB = false

        /**
         * The first read skips the lock. The second check inside synchronized catches an instance
         * that another thread built while this one was waiting.
         */
        fun get(context: Context): TerminarzDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: build(context).also { INSTANCE = it }
            }

        private fun build(context: Context): TerminarzDatabase {
            // The file name decides which file is opened; under a different name Room would create
            // a new, empty database.
            return Room.databaseBuilder(
                context.applicationContext,
                TerminarzDatabase::class.java,
                "terminarz.db"
            )
                .addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                )
                .build()
        }
    }
}

/** Migracja v1 -> v2: kolumna plannedMonth. */
val MIGRATION_1_2 = object : Migration(1, 2) {
    // The column is nullable with no default, so existing tasks get NULL and are left out of
    // observePlannedMonths and observeByPlannedMonth.
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE tasks ADD COLUMN plannedMonth TEXT")
    }
}

/** Migracja v2 -> v3: tabela zalacznikow. */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The table and index are written by hand to match Room's generated schema, because Room
        // checks the tables after migrating and throws on any mismatch.
        db.execSQL("""CREATE TABLE IF NOT EXISTS `attachments` (
                `id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                `taskId` INTEGER NOT NULL,
                `fileName` TEXT NOT NULL,
                `mimeType` TEXT NOT NULL,
                `localPath` TEXT NOT NULL,
                `sizeBytes` INTEGER NOT NULL,
                `addedAt` INTEGER NOT NULL,
                FOREIGN KEY(`taskId`) REFERENCES `tasks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
            )""")
        // The name follows Room's index naming pattern, index_<table>_<column>, so schema
        // validation accepts it.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_attachments_taskId` ON `attachments` (`taskId`)")
    }
}

/** Migracja v3 -> v4: opis etapow, przypomnienia zadan i zalaczniki przypisane do etapow. */
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite needs a default to add a NOT NULL column to a table that already has rows, so
        // existing stages get an empty description.
        db.execSQL("ALTER TABLE stages ADD COLUMN description TEXT NOT NULL DEFAULT ''")
        // Existing tasks receive this exact text as their reminders value. New rows get whatever
        // the entity supplies.
        db.execSQL("ALTER TABLE tasks ADD COLUMN reminders TEXT NOT NULL DEFAULT 'DZIEN_PRZED,GODZINE_PRZED'")

        // Przebudowa tabeli zalacznikow z kolumna stageId i kaskadowym usuwaniem etapow.
        db.execSQL("""CREATE TABLE IF NOT EXISTS `attachments_new` (
                `id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                `taskId` INTEGER NOT NULL,
                `stageId` INTEGER,
                `fileName` TEXT NOT NULL,
                `mimeType` TEXT NOT NULL,
                `localPath` TEXT NOT NULL,
                `sizeBytes` INTEGER NOT NULL,
                `addedAt` INTEGER NOT NULL,
                FOREIGN KEY(`taskId`) REFERENCES `tasks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE,
                FOREIGN KEY(`stageId`) REFERENCES `stages`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
            )""")
        // SQLite cannot add a foreign key to an existing table, so the table is rebuilt. Rows are
        // copied with their ids kept and stageId set to NULL, which turns every existing
        // attachment into a task-level one. The old table is then dropped and the new one renamed.
        db.execSQL("""INSERT INTO `attachments_new` (id, taskId, stageId, fileName, mimeType, localPath, sizeBytes, addedAt)
               SELECT id, taskId, NULL, fileName, mimeType, localPath, sizeBytes, addedAt FROM `attachments`""")
        // Dropping the old table also drops its index. For that reason both indexes are created
        // again below, after the rename.
        db.execSQL("DROP TABLE `attachments`")
        db.execSQL("ALTER TABLE `attachments_new` RENAME TO `attachments`")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_attachments_taskId` ON `attachments` (`taskId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_attachments_stageId` ON `attachments` (`stageId`)")
    }
}

/** Migracja v4 -> v5: dodaj pole reminderHour na zadania.
 */
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The column is nullable with no default, so every existing task starts with NULL here.
        db.execSQL("ALTER TABLE tasks ADD COLUMN reminderHour INTEGER")
    }
}

/** Migracja v5 -> v6: dodaj pole reminderMinute na zadania (domyslnie 0).
 */
val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The NOT NULL column needs a default for existing rows, and 0 gives them minute zero of
        // whatever hour they hold.
        db.execSQL("ALTER TABLE tasks ADD COLUMN reminderMinute INTEGER NOT NULL DEFAULT 0")
    }
}
