/*
 * Turns a copy of a workout's settings into a running session. The constructor sets the starting
 * round, the first countdown and the total duration, then expands the settings into an ordered
 * list of timed actions: an optional warm-up, low/high sprint pairs, and rests between rounds.
 * Callers step through that list with nextAction and keep the counters up to date through the
 * setters; this class never decrements any time itself. The action index starts at -1, so
 * nextAction must be called once before getCurrentAction. isFinished looks only at totalMillisLeft
 * and ignores the action index.
 */
package se.talbevex.sprinttimer.data.workout;

import android.content.Context;

import java.util.ArrayList;

import se.talbevex.sprinttimer.R;

public class StartedWorkout extends WorkoutSettings {
    /**
     * Position in actions; it stays -1 until the first nextAction call.
     */
    private int currentActionIndex;
    /**
     * Round 0 stands for the warm-up; real rounds count from 1.
     */
    private int currentRoundNumber;
    private long remainingRoundMilliseconds;
    private long totalMillisLeft;
    private boolean isPaused;
    private boolean isStarted;
    private boolean isMuted;

    /**
     * Per-sprint phase lengths in ms, set by buildActions; the high value is 0 when there are no
     * sprints.
     */
    private long highIntensityDuration;
    private long lowIntensityDuration;

    /**
     * The ordered schedule, filled once by buildActions and indexed by currentActionIndex.
     */
    private ArrayList<WorkoutAction> actions;
    
    public StartedWorkout(Context context, WorkoutSettings workoutSettings) {
        super(workoutSettings);
        
        setCurrentRoundNumber(hasWarmUp() ? 0 : 1);
        setCurrentActionIndex(-1);
        setPaused(true);
        setStarted(false);
        // Settings are in seconds, so they are multiplied by 1000; the first countdown is the
        // warm-up if there is one, otherwise the first round.
        setRemainingRoundMilliseconds(((hasWarmUp() ? getWarmUpTime() : workoutSettings.getRoundTime()) * 1000));
        // Total is rounds × (round + rest), minus one rest because none follows the last round,
        // plus the warm-up. With the defaults (8 rounds, 20 s round, 10 s rest, 10 s warm-up) this
        // gives (30 × 8 − 10 + 10) × 1000 = 240000 ms.
        setTotalMillisLeft(((workoutSettings.getRoundTime() + workoutSettings.getRestTime())
                * workoutSettings.getNumberOfRounds() - workoutSettings.getRestTime()
                + ((hasWarmUp() ? getWarmUpTime() : 0))) * 1000);
        
        
        // Runs after super() because it reads the copied settings.
        buildActions(context);
    }
    
    private void buildActions(Context context) {
        int ratioSum = getRatioHi() + getRatioLow();
        String restString = context.getString(R.string.label_rest);
        
        actions = new ArrayList<>();
        
        if (hasWarmUp()) {
            String warmUpString = context.getString(R.string.label_warm_up);
            // The warm-up uses intensity 2 (rest colour) and round 0, which matches
            // currentRoundNumber 0 for the warm-up.
            getActions().add(new WorkoutAction(getWarmUpTime() * 1000, warmUpString, 2, 0));
        }
        
        if (getNumberOfSprints() != 0) { // Split each round into low/high intensity sprints
            // Each sprint gets roundTime / numberOfSprints, split by the ratio with integer
            // division. For example, 20 s, 3 sprints and a 1:1 ratio give 20000 / 3 = 6666, then /
            // 2 = 3333, then × 1 = 3333.
            setHighIntensityDuration((getRoundTime() * 1000) / getNumberOfSprints() / ratioSum * getRatioHi());
            // Truncates to a multiple of 100 ms, so 3333 becomes 3300. A round's actions can
            // therefore add up to a little less than roundTime (6600 × 3 = 19800 here).
            setHighIntensityDuration(getHighIntensityDuration() - (getHighIntensityDuration() % 100));
            
            setLowIntensityDuration((getRoundTime() * 1000) / getNumberOfSprints() / ratioSum * getRatioLow());
            setLowIntensityDuration(getLowIntensityDuration() - (getLowIntensityDuration() % 100));
            
            for (int roundIndex = 1; roundIndex <= getNumberOfRounds(); roundIndex++) {
                for (int sprintIndex = 0; sprintIndex < getNumberOfSprints(); sprintIndex++) {
                    // Each sprint is a low phase followed by a high phase, and both are tagged
                    // with the round number.
                    getActions().add(new WorkoutAction(getLowIntensityDuration(), lowIntensityAction, 0, roundIndex));
                    getActions().add(new WorkoutAction(getHighIntensityDuration(), highIntensityAction, 1, roundIndex));
                }
                
                // Rests go only between rounds, never after the last one, and are left out when
                // restTime is 0. A rest carries the number of the round it follows.
                if (roundIndex != getNumberOfRounds() && getRestTime() != 0) {
                    getActions().add(new WorkoutAction(getRestTime() * 1000, restString, 2, roundIndex));
                }
            }
            
        } else { // No sprints: each round is a single low intensity action
            // Without sprints, a whole round is a single low action lasting roundTime.
            setHighIntensityDuration(0);
            setLowIntensityDuration(getRoundTime() * 1000);
            
            for (int roundIndex = 1; roundIndex <= getNumberOfRounds(); roundIndex++) {
                getActions().add(new WorkoutAction(getRoundTime() * 1000, lowIntensityAction, 0, roundIndex));
                if (roundIndex != getNumberOfRounds() && getRestTime() != 0) {
                    getActions().add(new WorkoutAction(getRestTime() * 1000, restString, 2, roundIndex));
                }
            }
        }
        
    }
    
    public WorkoutAction getAction(int index) {
        return actions.get(index);
    }
    
    public ArrayList<WorkoutAction> getActions() {
        return actions;
    }
    
    /**
     * ArrayList.get throws IndexOutOfBoundsException while the index is still -1 or past the end.
     */
    public WorkoutAction getCurrentAction() {
        return getAction(currentActionIndex);
    }
    
    public int getCurrentActionIndex() {
        return currentActionIndex;
    }
    
    public int getCurrentRoundNumber() {
        return currentRoundNumber;
    }
    
    public long getHighIntensityDuration() {
        return highIntensityDuration;
    }
    
    public long getLowIntensityDuration() {
        return lowIntensityDuration;
    }
    
    public long getRemainingRoundMilliseconds() {
        return remainingRoundMilliseconds;
    }
    
    public long getTotalMillisLeft() {
        return totalMillisLeft;
    }
    
    /**
     * The index moves before the check, so the first call goes from -1 to 0. A call made after the
     * last action leaves the index one past the end, and every later call throws too.
     */
    public void nextAction() {
        setCurrentActionIndex(getCurrentActionIndex() + 1);
        if (currentActionIndex >= getActionCount()) {
            throw new IndexOutOfBoundsException("currentActionIndex out of bounds");
        }
    }
    
    /**
     * Zero or negative counts as finished; the value only changes through setTotalMillisLeft.
     */
    public boolean isFinished() {
        return totalMillisLeft <= 0;
    }
    
    public boolean isMuted() {
        return isMuted;
    }
    
    public boolean isPaused() {
        return isPaused;
    }
    
    public boolean isStarted() {
        return isStarted;
    }
    
    public void setCurrentActionIndex(int currentActionIndex) {
        this.currentActionIndex = currentActionIndex;
    }
    
    public void setCurrentRoundNumber(int currentRoundNumber) {
        this.currentRoundNumber = currentRoundNumber;
    }
    
    public void setHighIntensityDuration(long highIntensityDuration) {
        this.highIntensityDuration = highIntensityDuration;
    }
    
    public void setLowIntensityDuration(long lowIntensityDuration) {
        this.lowIntensityDuration = lowIntensityDuration;
    }
    
    public void setPaused(boolean paused) {
        isPaused = paused;
    }
    
    public void setRemainingRoundMilliseconds(long remainingRoundMilliseconds) {
        this.remainingRoundMilliseconds = remainingRoundMilliseconds;
    }
    
    public void setStarted(boolean started) {
        isStarted = started;
    }
    
    public void setTotalMillisLeft(long totalMillisLeft) {
        this.totalMillisLeft = totalMillisLeft;
    }
    
    public int getActionCount() {
        return actions.size();
    }
    
    @Override
    public String toString() {
        String stringActions = "";
        // The null check keeps toString usable even when no list has been built.
        if (actions != null) {
            for (WorkoutAction action : actions) {
                stringActions += "\n" + action.describe() + "\n" +
                        "-------------------------";
            }
        }
        return "StartedWorkout{" +
                "\nactionList=" + stringActions +
                ", \ncurrentActionIndex=" + currentActionIndex +
                ", \ncurrentRoundNumber=" + currentRoundNumber +
                ", \nremainingRoundMilliseconds=" + remainingRoundMilliseconds +
                ", \ntotalMillisLeft=" + totalMillisLeft +
                ", \nisPaused=" + isPaused +
                ", \nisStarted=" + isStarted +
                ", \nisMuted=" + isMuted +
                ", \nuid=" + uid +
                ", \nlowIntensityAction='" + lowIntensityAction + '\'' +
                ", \nhighIntensityAction='" + highIntensityAction + '\'' +
                ", \nworkoutName='" + workoutName + '\'' +
                "\n}";
    }
    
}
