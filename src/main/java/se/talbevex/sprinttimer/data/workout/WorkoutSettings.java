/*
 * Holds a workout's configuration in seconds and ratio units, clamping most values through setters
 * as they are stored. Settings come from explicit arguments, string-resource defaults, a copy, a
 * Parcel or URI query parameters. They leave through a Parcel or through a Bundle of the numeric
 * fields. writeToParcel and the Parcel constructor must keep the same field order, because fields
 * are read back by position. setRatioLow changes the ratio pair relative to its current state, so
 * its effect depends on what ratioLow already holds.
 */
package se.talbevex.sprinttimer.data.workout;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import se.talbevex.sprinttimer.R;
import se.talbevex.sprinttimer.util.AnalyticsLogger;

public class WorkoutSettings implements Parcelable {
    private int numberOfRounds;
    private int roundTime;
    private int restTime;
    private int warmUpTime;
    private int ratioHi;
    private int ratioLow;
    private int numberOfSprints;
    
    public int uid;
    public String lowIntensityAction;
    public String highIntensityAction;
    public String workoutName;
    
    /**
     * All values go through the setters. setRatioHi runs before setRatioLow, and ratioLow is still
     * 0 at that point, so setRatioLow's else branch stores the value exactly as given.
     */
    public WorkoutSettings(int numberOfRounds, int roundTime, int restTime, int warmUpTime, int ratioHi, int ratioLow, int numberOfSprints, String lowIntensityAction, String highIntensityAction, String workoutName) {
        setNumberOfRounds(numberOfRounds);
        setRoundTime(roundTime);
        setRestTime(restTime);
        setWarmUpTime(warmUpTime);
        setRatioHi(ratioHi);
        setRatioLow(ratioLow);
        setNumberOfSprints(numberOfSprints);
        this.lowIntensityAction = lowIntensityAction;
        this.highIntensityAction = highIntensityAction;
        this.workoutName = workoutName;
    }
    
    public WorkoutSettings(Context context) {
        // Defaults are 8 rounds of 20 s, 10 s rest, 10 s warm-up, a 1:1 ratio and no sprints; the
        // three names come from string resources.
        this(8, 20, 10, 10, 1, 1, 0, context.getString(R.string.workout_settings_low_intensity_action_name), context.getString(R.string.workout_settings_high_intensity_action_name), context.getString(R.string.workout_settings_default_workout_name));
    }
    
    public WorkoutSettings(WorkoutSettings workoutSettings) {
        // Reads the source's fields directly and passes them back through the clamping setters;
        // uid is not copied.
        this(workoutSettings.numberOfRounds, workoutSettings.roundTime, workoutSettings.restTime, workoutSettings.warmUpTime, workoutSettings.ratioHi, workoutSettings.ratioLow, workoutSettings.numberOfSprints, workoutSettings.lowIntensityAction, workoutSettings.highIntensityAction, workoutSettings.workoutName);
    }
    
    /**
     * Must read in exactly the order writeToParcel writes; changing one side without the other
     * shifts every field that follows.
     */
    public WorkoutSettings(Parcel in) {
        setNumberOfRounds(in.readInt());
        setRoundTime(in.readInt());
        setRestTime(in.readInt());
        setWarmUpTime(in.readInt());
        setRatioHi(in.readInt());
        setRatioLow(in.readInt());
        setNumberOfSprints(in.readInt());
        lowIntensityAction = in.readString();
        highIntensityAction = in.readString();
        workoutName = in.readString();
    }
    
    public int getNumberOfRounds() {
        return numberOfRounds;
    }
    
    public int getNumberOfSprints() {
        return numberOfSprints;
    }
    
    public int getRatioHi() {
        return ratioHi;
    }
    
    public int getRatioLow() {
        return ratioLow;
    }
    
    public int getRestTime() {
        return restTime;
    }
    
    public int getRoundTime() {
        return roundTime;
    }
    
    public int getWarmUpTime() {
        return warmUpTime;
    }
    
    public String getWorkoutName() {
        return workoutName;
    }
    
    /**
     * Only a positive warm-up counts; setWarmUpTime already turns negatives into 0.
     */
    public boolean hasWarmUp() {
        return warmUpTime > 0;
    }
    
    /**
     * Each numeric parameter is parsed in its own try block. Integer.parseInt throws on a null or
     * non-numeric value, so a missing or bad parameter keeps the current value, gets logged, and
     * does not stop the others from loading.
     */
    public void loadFromUri(Activity activity, Uri uri) {
        try {
            setNumberOfRounds(Integer.parseInt(uri.getQueryParameter("numberOfRounds")));
        } catch (Exception e) {
            AnalyticsLogger.logGeneralError(activity.getApplicationContext(),"query parameter numberOfRounds was null", e);
        }
        
        try {
            setNumberOfSprints(Integer.parseInt(uri.getQueryParameter("numberOfSprints")));
        } catch (Exception e) {
            AnalyticsLogger.logGeneralError(activity.getApplicationContext(),"query parameter numberOfSprints was null", e);
        }
        
        try {
            // The ratios are assigned directly, which skips setRatioLow's stepping logic, and each
            // is raised to at least 1 so neither side of the split is 0.
            this.ratioHi = Math.max(Integer.parseInt(uri.getQueryParameter("ratioHi")), 1);
        } catch (Exception e) {
            AnalyticsLogger.logGeneralError(activity.getApplicationContext(),"query parameter ratioHi was null", e);
        }
        
        try {
            this.ratioLow = Math.max(Integer.parseInt(uri.getQueryParameter("ratioLow")), 1);
        } catch (Exception e) {
            AnalyticsLogger.logGeneralError(activity.getApplicationContext(),"query parameter ratioLow was null", e);
        }
        
        try {
            setRestTime(Integer.parseInt(uri.getQueryParameter("restTime")));
        } catch (Exception e) {
            AnalyticsLogger.logGeneralError(activity.getApplicationContext(),"query parameter restTime was null", e);
        }
        
        try {
            setWarmUpTime(Integer.parseInt(uri.getQueryParameter("warmUpTime")));
        } catch (Exception e) {
            AnalyticsLogger.logGeneralError(activity.getApplicationContext(),"query parameter warmUpTime was null", e);
        }
        
        try {
            setRoundTime(Integer.parseInt(uri.getQueryParameter("roundTime")));
        } catch (Exception e) {
            AnalyticsLogger.logGeneralError(activity.getApplicationContext(),"query parameter roundTime was null", e);
        }
        
        // getQueryParameter has already decoded the values; a missing one becomes ""
        this.workoutName = Objects.toString(uri.getQueryParameter("workoutName"), "");
        this.highIntensityAction = Objects.toString(uri.getQueryParameter("highIntensityAction"), "");
        this.lowIntensityAction = Objects.toString(uri.getQueryParameter("lowIntensityAction"), "");
        
        
    }
    
    public void setNumberOfRounds(int numberOfRounds) {
        // Every workout has at least one round.
        this.numberOfRounds = Math.max(numberOfRounds, 1);
    }
    
    public void setNumberOfSprints(int newNumberOfSprints) {
        // 0 means StartedWorkout makes each round a single low action.
        this.numberOfSprints = Math.max(newNumberOfSprints, 0);
    }
    
    private void setRatioHi(int newRatio) {
        ratioHi = newRatio;
    }
    
    public void setRatioLow(int newRatio) {
        // While the low side is at 1, moving it may adjust the high side instead
        
        if (ratioLow == 1) { // Low side currently at 1
            // Only 2 and 0 are acted on while low is 1; any other request, such as 5, leaves both
            // sides unchanged.
            if (newRatio == 2) { // Stepping the low side up
                if (getRatioHi() == 1) { // High side also at 1
                    ratioLow = newRatio; // Go ahead and change it
                } else { // Otherwise step the high side down instead
                    // For example, 3:1 with a request for low 2 becomes 2:1, which shifts the
                    // balance the same way while low stays at 1.
                    setRatioHi(getRatioHi() - 1);
                }
            } else if (newRatio == 0) { // Stepping the low side down to 0
                // For example, 3:1 with a request for low 0 becomes 4:1, so the low side never
                // reaches 0 through this path.
                setRatioHi(getRatioHi() + 1); // Step the high side up instead
            }
        } else { // Low side not at 1, go ahead and apply it
            ratioLow = newRatio;
        }
    }
    
    public void setRestTime(int newRestTime) {
        restTime = Math.max(newRestTime, 0);
    }
    
    public void setRoundTime(int newRoundTime) {
        // A round lasts at least 10 s.
        roundTime = Math.max(newRoundTime, 10);
    }
    
    public void setWarmUpTime(int warmUpTime) {
        this.warmUpTime = Math.max(warmUpTime, 0);
    }
    
    /**
     * Only the seven numeric settings are stored, under snake_case keys; uid and the three names
     * are left out.
     */
    public Bundle toBundle() {
        Bundle b = new Bundle();
        
        b.putInt("number_of_rounds", numberOfRounds);
        b.putInt("round_time", roundTime);
        b.putInt("rest_time", restTime);
        b.putInt("warm_up_time", warmUpTime);
        b.putInt("ratio_hi", ratioHi);
        b.putInt("ratio_low", ratioLow);
        b.putInt("number_of_sprints", numberOfSprints);
        
        return b;
    }
    
    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(numberOfRounds);
        dest.writeInt(roundTime);
        dest.writeInt(restTime);
        dest.writeInt(warmUpTime);
        dest.writeInt(ratioHi);
        dest.writeInt(ratioLow);
        dest.writeInt(numberOfSprints);
        dest.writeString(lowIntensityAction);
        dest.writeString(highIntensityAction);
        dest.writeString(workoutName);
    }
    
    /**
     * Lets Android rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Creator<WorkoutSettings> CREATOR = new Creator<WorkoutSettings>() {
        @Override
        public WorkoutSettings createFromParcel(Parcel in) {
            return new WorkoutSettings(in);
        }
        
        @Override
        public WorkoutSettings[] newArray(int size) {
            return new WorkoutSettings[size];
        }
    };
    
}
