/*
 * Owns the SQLite database holding a single History table of language-pair records, built from
 * small column-type and constraint objects that render themselves as SQL text. onCreate and
 * onUpgrade build the table through createHistoryTable, which passes name-type pairs to
 * createTable. Callers open the connection with getOrOpenDatabase, which caches it in the database
 * field; insertHistory, deleteByTime, loadHistory and clearHistory all read that field, and
 * closeDatabase clears it. The write methods do nothing while the field is null, while loadHistory
 * then throws.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.database.history.HistoryItem;

import com.lanlevio.translator.base.app.MainApp;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HistoryDbHelper extends SQLiteOpenHelper {
    @NotNull
    public final Context context;
    /**
     * Shared column-type values that start with no constraint. withConstraint returns new
     * definitions, so these stay unchanged when the History columns are built from them.
     */
    @NotNull
    public final ColumnType nullType;
    @NotNull
    public final ColumnType integerType;
    @NotNull
    public final ColumnType realType;
    @NotNull
    public final ColumnType textType;
    @NotNull
    public final ColumnType blobType;
    /**
     * Constraint values render as their raw SQL keyword and are chained onto a type with
     * withConstraint.
     */
    @NotNull
    public final ColumnConstraint primaryKey;
    @NotNull
    public final ColumnConstraint notNull;
    @NotNull
    public final ColumnConstraint autoIncrement;
    @NotNull
    public final ColumnConstraint unique;
    /**
     * Cached connection shared by all data methods; null until getOrOpenDatabase runs and again
     * after closeDatabase.
     */
    @Nullable
    public SQLiteDatabase database;

    public HistoryDbHelper(@NotNull Context context, @NotNull String name,
                           @Nullable SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, name, factory, databaseVersion);
        // Mask 2 leaves the constraint null, so each type renders as its bare name, e.g. TEXT.
        this.nullType = new ColumnDefinition("NULL", null, 2, null);
        this.integerType = new ColumnDefinition("INTEGER", null, 2, null);
        this.realType = new ColumnDefinition("REAL", null, 2, null);
        this.textType = new ColumnDefinition("TEXT", null, 2, null);
        this.blobType = new ColumnDefinition("BLOB", null, 2, null);
        this.primaryKey = new RawConstraint("PRIMARY KEY");
        this.notNull = new RawConstraint("NOT NULL");
        this.autoIncrement = new RawConstraint("AUTOINCREMENT");
        this.unique = new RawConstraint("UNIQUE");
        // These checks run after the superclass constructor has already received the arguments and
        // after the field assignments above.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(name, "name");
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable SQLiteDatabase db) {
        this.createHistoryTable(db);
    }

    @Override
    public void onUpgrade(@Nullable SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an old version below 1 drops and recreates History, discarding its rows; any other
        // upgrade leaves the table as it is.
        if (oldVersion < 1) {
            dropTable$default(this, db, "History", false, 4, null);
            this.createHistoryTable(db);
        }
    }

    public final void createHistoryTable(SQLiteDatabase db) {
        // Renders as CREATE TABLE IF NOT EXISTS `History`(id INTEGER PRIMARY KEY UNIQUE,
        // srcLanCode TEXT, ..., time TEXT); so time is stored as text, not as a number.
        this.createTable(db, "History", true, TuplesKt.to("id", this.integerType.withConstraint(this.primaryKey).withConstraint(this.unique)), TuplesKt.to("srcLanCode", this.textType), TuplesKt.to("srcCountryCode", this.textType), TuplesKt.to("srcLan", this.textType), TuplesKt.to("tgtLanCode", this.textType), TuplesKt.to("tgtCountryCode", this.textType), TuplesKt.to("tgtLan", this.textType), TuplesKt.to("time", this.textType));
    }

    public final void dropTable(SQLiteDatabase database, String tableName, boolean onlyIfExists) {
        // Backticks inside the name are doubled so the quoted identifier stays intact, e.g. a`b
        // becomes `a``b`.
        String escapeName = StringsKt.replace(tableName, "`", "``", false);
        String condition = onlyIfExists ? "IF EXISTS" : "";
        if (database != null) {
            // With onlyIfExists false this is DROP TABLE  `History`; and SQLite raises an error if
            // the table does not exist.
            String sql = "DROP TABLE " + condition + " `" + escapeName + "`;";
            database.execSQL(sql);
        }

    }

    // Default-argument bridge: bit 4 of the mask makes onlyIfExists false.
    public static void dropTable$default(HistoryDbHelper helper, SQLiteDatabase database, String tableName, boolean onlyIfExists, int mask, Object marker) {
        if ((mask & 4) != 0) {
            onlyIfExists = false;
        }
        helper.dropTable(database, tableName, onlyIfExists);
    }

    public final void createTable(SQLiteDatabase database, String tableName, boolean onlyIfNotExists, Pair<String, ? extends ColumnType>... props) {
        String escapeName = StringsKt.replace(tableName, "`", "``", false);
        String condition = onlyIfNotExists ? "IF NOT EXISTS" : "";
        if (database != null) {
            List<String> cols = new ArrayList<>(props.length);
            for (Pair<String, ? extends ColumnType> property : props) {
                // Each column becomes its name plus the type's SQL, e.g. id INTEGER PRIMARY KEY
                // UNIQUE; column names are inserted unquoted.
                cols.add(property.getFirst() + " " + property.getSecond().toSql());
            }
            String prefix = "CREATE TABLE " + condition + " `" + escapeName + "`(";
            // A limit of -1 never truncates, so the truncation text is unused. The result is the
            // prefix, the columns joined by commas, then );.
            database.execSQL(CollectionsKt.joinToString(cols, ", ", prefix, ");", -1, "...", null));
        }

    }

    @NotNull
    public final synchronized SQLiteDatabase getOrOpenDatabase() {
        if (this.database == null) {
            this.database = this.getWritableDatabase();
        }

        return this.database;
    }

    public final synchronized void closeDatabase() {
        SQLiteDatabase db = this.database;
        if (db != null) {
            db.close();
        }

        // Clearing the field lets a later getOrOpenDatabase reopen the database, and makes the
        // data methods skip or throw until then.
        this.database = null;
    }

    public final void insertHistory(@NotNull String srcLanCode, @NotNull String srcCountryCode, @NotNull String srcLan, @NotNull String tgtLanCode, @NotNull String tgtCountryCode, @NotNull String tgtLan, @NotNull String time) {
        Intrinsics.checkNotNullParameter(srcLanCode, "srcLanCode");
        Intrinsics.checkNotNullParameter(srcCountryCode, "srcCountryCode");
        Intrinsics.checkNotNullParameter(srcLan, "srcLan");
        Intrinsics.checkNotNullParameter(tgtLanCode, "tgtLanCode");
        Intrinsics.checkNotNullParameter(tgtCountryCode, "tgtCountryCode");
        Intrinsics.checkNotNullParameter(tgtLan, "tgtLan");
        Intrinsics.checkNotNullParameter(time, "time");
        // id is not put, so SQLite assigns it as the integer primary key.
        ContentValues values = new ContentValues();
        values.put("srcLanCode", srcLanCode);
        values.put("srcCountryCode", srcCountryCode);
        values.put("srcLan", srcLan);
        values.put("tgtLanCode", tgtLanCode);
        values.put("tgtCountryCode", tgtCountryCode);
        values.put("tgtLan", tgtLan);
        values.put("time", time);
        // If getOrOpenDatabase has not run, or closeDatabase has, the field is null and the row is
        // dropped without error.
        SQLiteDatabase db = this.database;
        if (db != null) {
            db.insert("History", null, values);
        }

    }

    public final void deleteByTime(@NotNull String time) {
        Intrinsics.checkNotNullParameter(time, "time");
        // Removes every row whose time text equals the argument exactly, so all rows sharing a
        // timestamp are deleted. The value is bound as an argument, not spliced into the SQL.
        String whereClause = "time = ?";
        String[] whereArgs = new String[]{time};
        SQLiteDatabase db = this.database;
        if (db != null) {
            db.delete("History", whereClause, whereArgs);
        }

    }

    @NotNull
    public final ArrayList<HistoryItem> loadHistory() {
        ArrayList<HistoryItem> historyItems = new ArrayList<>();
        SQLiteDatabase db = this.database;
        Cursor records;
        if (db == null) {
            records = null;
        } else {
            // A null projection and no selection fetch all columns of all rows, in the order
            // SQLite returns them.
            records = db.query("History", null, null, null, null, null, null);
        }
        while (true) {
            // Throws if the database field was null, so getOrOpenDatabase must be called before
            // loading.
            Intrinsics.checkNotNull(records);
            if (!records.moveToNext()) {
                // Reaching the end of the cursor closes it and returns the list; an empty table
                // gives an empty list.
                records.close();
                return historyItems;
            }
            int columnIndex = records.getColumnIndex("srcLanCode");
            String srcLanCode = records.getString(columnIndex);
            columnIndex = records.getColumnIndex("srcCountryCode");
            String srcCountryCode = records.getString(columnIndex);
            columnIndex = records.getColumnIndex("srcLan");
            String srcLan = records.getString(columnIndex);
            columnIndex = records.getColumnIndex("tgtLanCode");
            String tgtLanCode = records.getString(columnIndex);
            columnIndex = records.getColumnIndex("tgtCountryCode");
            String tgtCountryCode = records.getString(columnIndex);
            columnIndex = records.getColumnIndex("tgtLan");
            String tgtLan = records.getString(columnIndex);
            columnIndex = records.getColumnIndex("time");
            String time = records.getString(columnIndex);
            // time must hold a decimal long, or Long.parseLong throws NumberFormatException; mask
            // 128 makes the item not hidden. The language codes pass through toLocaleCode, while
            // the country codes and names are used as stored.
            HistoryItem item = new HistoryItem(MainApp.Companion.toLocaleCode(srcLanCode, srcCountryCode), srcCountryCode, srcLan, MainApp.Companion.toLocaleCode(tgtLanCode, tgtCountryCode), tgtCountryCode, tgtLan, Long.parseLong(time), false, 128, null);
            historyItems.add(item);
        }
    }

    public final void clearHistory() {
        SQLiteDatabase db = this.database;
        if (db != null) {
            // A null where clause deletes every row but keeps the table.
            db.delete("History", null, null);
        }

    }

    /**
     * SQL rendering for a column's type plus any constraints appended to it.
     */
    public interface ColumnType {
        @NotNull
        HistoryDbHelper.ColumnType.TypeCompanion COMPANION = HistoryDbHelper.ColumnType.TypeCompanion.instance;

        @NotNull
        HistoryDbHelper.ColumnType withConstraint(@NotNull HistoryDbHelper.ColumnConstraint constraint);

        @NotNull
        String toSql();

        public static final class TypeCompanion {
            @NotNull
            public static final HistoryDbHelper.ColumnType.TypeCompanion instance = new HistoryDbHelper.ColumnType.TypeCompanion();
        }
    }

    public interface ColumnConstraint {
        @NotNull
        HistoryDbHelper.ColumnConstraint.Companion COMPANION = HistoryDbHelper.ColumnConstraint.Companion.instance;

        @NotNull
        String toSql();

        public static final class Companion {
            @NotNull
            public static final HistoryDbHelper.ColumnConstraint.Companion instance = new HistoryDbHelper.ColumnConstraint.Companion();
        }
    }

    /**
     * Constraint whose SQL is exactly the given modifier text, with no validation.
     */
    public static class RawConstraint implements ColumnConstraint {
        @NotNull
        public final String modifier;

        public RawConstraint(@NotNull String modifier) {
            Intrinsics.checkNotNullParameter(modifier, "modifier");
            this.modifier = modifier;
        }

        @Override
        @NotNull
        public String toSql() {
            return this.modifier;
        }
    }

    public static class ColumnDefinition implements ColumnType {
        @NotNull
        public final String name;
        @Nullable
        public final String constraint;

        public ColumnDefinition(@NotNull String name, @Nullable String constraint) {
            Intrinsics.checkNotNullParameter(name, "name");
            this.name = name;
            this.constraint = constraint;
        }

        @Override
        @NotNull
        public HistoryDbHelper.ColumnType withConstraint(@NotNull HistoryDbHelper.ColumnConstraint m) {
            Intrinsics.checkNotNullParameter(m, "m");
            // Returns a new definition rather than changing this one, appending the constraint's
            // text after a space. INTEGER with PRIMARY KEY and then UNIQUE yields the constraint
            // PRIMARY KEY UNIQUE.
            return new ColumnDefinition(this.getName(), this.constraint == null ? m.toSql() : this.constraint + " " + m.toSql());
        }

        @Override
        @NotNull
        public String toSql() {
            // Without constraints only the type name is emitted, e.g. TEXT; otherwise the result
            // is like INTEGER PRIMARY KEY UNIQUE.
            return this.constraint == null ? this.getName() : this.getName() + " " + this.constraint;
        }

        @NotNull
        public String getName() {
            return this.name;
        }

        // Default-argument constructor: bit 2 of the mask leaves the constraint null.
        public ColumnDefinition(String name, String constraint, int mask, DefaultConstructorMarker marker) {
            this(name, (mask & 2) != 0 ? null : constraint);
        }
    }
}
