/*
 * Represents one timed step of a workout schedule: its remaining time, label, intensity code and
 * round. It also provides a lookup from an intensity code to a display colour taken from app
 * resources, falling back to fixed colours when a resource is missing.
 */
package se.talbevex.sprinttimer.data.workout;

import android.content.res.Resources;
import android.graphics.Color;

import se.talbevex.sprinttimer.R;
import se.talbevex.sprinttimer.util.AnalyticsLogger;

public class WorkoutAction {
    
    /**
     * Public and mutable; it starts at the action's full duration in ms.
     */
    public long remainingMilliseconds;
    public String actionName;
    public int intensity;
    public int roundNumber;
    
    /**
     * Package-private, so only classes in this package, such as StartedWorkout.buildActions,
     * create actions.
     */
    WorkoutAction(long time, String actionName, int intensity, int roundNumber) {
        this.remainingMilliseconds = time;
        this.actionName = actionName;
        this.intensity = intensity;
        this.roundNumber = roundNumber;
        
    }
    
    // Intensity: 0 = low, 1 = high, 2 = rest
    public static int intensityColor(Resources resources, int intensity) {
        // White is returned for any code other than 0, 1 or 2.
        int color = Color.WHITE;
        
        switch (intensity) {
            case 0:
                // When a colour resource is missing, the exception is recorded and a fallback is
                // used: blue for low, white (unchanged) for high, gray for rest.
                try {
                    color = resources.getColor(R.color.lowIntensity);
                } catch (Resources.NotFoundException e) {
                    color = Color.BLUE;
                    AnalyticsLogger.recordException(e);
                }
                break;
            case 1:
                try {
                    color = resources.getColor(R.color.highIntensity);
                } catch (Resources.NotFoundException e) {
                    AnalyticsLogger.recordException(e);
                }
                break;
            case 2:
                try {
                    color = resources.getColor(R.color.rest);
                } catch (Resources.NotFoundException e) {
                    color = Color.GRAY;
                    AnalyticsLogger.recordException(e);
                }
                break;
        }
        
        return color;
    }
    
    public int getColor(Resources resources) {
        return intensityColor(resources, intensity);
    }
    
    public String describe() {
        return "actionName = " + actionName + "\n" +
                "remainingMilliseconds = " + remainingMilliseconds;
    }
}
