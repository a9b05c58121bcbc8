/*
 * Stores workouts in a local SQLite database and exposes them as one observable list. Every write
 * builds its row through toValues, then calls reload, which reads the whole table in uid order,
 * rebuilds WorkoutSettings objects and posts the new list. The list also reloads itself whenever
 * it regains an active observer. The SQLiteOpenHelper is the only shared state: it is created with
 * the view model and closed in onCleared.
 */
package se.talbevex.sprinttimer.data;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import se.talbevex.sprinttimer.data.workout.WorkoutSettings;

/**
 * Keeps the saved workouts in one SQLite table. The list is read again each time it gets an
 * active observer and after each write, so every screen sees the stored state; like a database
 * query, the new list reaches the observers after the current call.
 */
public class WorkoutViewModel extends AndroidViewModel {
    /**
     * Table name shared by the schema, every query and the row count, so it must match the CREATE
     * statement.
     */
    private static final String TABLE = "workouts";

    /**
     * The helper opens the database file lazily, on the first getReadableDatabase or
     * getWritableDatabase call, not in the constructor.
     */
    private final SQLiteOpenHelper database;
    /**
     * An anonymous subclass, so the list is refreshed whenever observers come back, e.g. a screen
     * returning to the foreground after another screen changed the table.
     */
    private final MutableLiveData<List<WorkoutSettings>> allWorkouts = new MutableLiveData<List<WorkoutSettings>>() {
        @Override
        protected void onActive() {
            super.onActive();
            // onActive runs when the active-observer count goes from zero to one, so a screen that
            // starts observing gets a fresh read even if nothing was written since the last one.
            reload();
        }
    };

    public WorkoutViewModel(Application application) {
        super(application);
        // Version 1 with an empty onUpgrade: onCreate runs only when the file does not exist yet,
        // so a schema change here does not alter a database that was already created.
        database = new SQLiteOpenHelper(application, "workouts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT keeps SQLite from reusing the uid of a deleted row, so an object
                // still holding an old uid cannot reach a newer workout.
                db.execSQL("CREATE TABLE " + TABLE + " (uid INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "number_of_rounds INTEGER, round_time INTEGER, rest_time INTEGER, "
                        + "warm_up_time INTEGER, ratio_hi INTEGER, ratio_low INTEGER, "
                        + "number_of_sprints INTEGER, low_intensity_action TEXT, "
                        + "high_intensity_action TEXT, workout_name TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public LiveData<List<WorkoutSettings>> getAllWorkouts() {
        return allWorkouts;
    }

    /**
     * Counts rows directly on the calling thread, so it reflects writes at once, unlike the posted
     * list, which may still hold the previous state.
     */
    public int getWorkoutCount() {
        return (int) DatabaseUtils.queryNumEntries(database.getReadableDatabase(), TABLE);
    }

    public void insert(WorkoutSettings workout) {
        // insert returns the new row id, or -1 on failure, and that value becomes the uid; writing
        // it back onto the caller's object is what lets a later update or delete find the row.
        workout.uid = (int) database.getWritableDatabase().insert(TABLE, null, toValues(workout));
        reload();
    }

    public void update(WorkoutSettings workout) {
        // Matches by uid only; a uid with no matching row changes nothing and raises no error.
        database.getWritableDatabase().update(TABLE, toValues(workout), "uid = ?",
                new String[]{String.valueOf(workout.uid)});
        reload();
    }

    public void delete(WorkoutSettings workout) {
        database.getWritableDatabase().delete(TABLE, "uid = ?", new String[]{String.valueOf(workout.uid)});
        reload();
    }

    /**
     * uid is left out, so insert lets SQLite assign it and update never rewrites the key; the
     * numbers are read through getters, while the three texts are read from fields.
     */
    private static ContentValues toValues(WorkoutSettings workout) {
        ContentValues values = new ContentValues();
        values.put("number_of_rounds", workout.getNumberOfRounds());
        values.put("round_time", workout.getRoundTime());
        values.put("rest_time", workout.getRestTime());
        values.put("warm_up_time", workout.getWarmUpTime());
        values.put("ratio_hi", workout.getRatioHi());
        values.put("ratio_low", workout.getRatioLow());
        values.put("number_of_sprints", workout.getNumberOfSprints());
        values.put("low_intensity_action", workout.lowIntensityAction);
        values.put("high_intensity_action", workout.highIntensityAction);
        values.put("workout_name", workout.workoutName);
        return values;
    }

    private void reload() {
        List<WorkoutSettings> workouts = new ArrayList<>();
        // Ordering by uid gives insertion order, because AUTOINCREMENT uids only grow;
        // try-with-resources closes the cursor even if a column lookup throws.
        try (Cursor cursor = database.getReadableDatabase().query(TABLE, null, null, null, null, null, "uid")) {
            while (cursor.moveToNext()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing
                // from the table being read.
                WorkoutSettings workout = new WorkoutSettings(
                        cursor.getInt(cursor.getColumnIndexOrThrow("number_of_rounds")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("round_time")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("rest_time")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("warm_up_time")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("ratio_hi")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("ratio_low")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("number_of_sprints")),
                        cursor.getString(cursor.getColumnIndexOrThrow("low_intensity_action")),
                        cursor.getString(cursor.getColumnIndexOrThrow("high_intensity_action")),
                        cursor.getString(cursor.getColumnIndexOrThrow("workout_name")));
                // The constructor takes no uid, so it is set afterwards; without it, rows loaded
                // here could not be updated or deleted.
                workout.uid = cursor.getInt(cursor.getColumnIndexOrThrow("uid"));
                workouts.add(workout);
            }
        }
        // postValue hands the list to the main thread later, so observers see it only after the
        // current call returns; if two writes post before delivery, only the last list arrives.
        allWorkouts.postValue(workouts);
    }

    @Override
    protected void onCleared() {
        // Closes the helper when the owning scope ends.
        database.close();
    }
}
