/*
 * Enum singleton that holds the workout in progress and the most recent one. setWorkout fills
 * both, while clearWorkout empties only the current one, so lastWorkout survives clearing.
 */
package se.talbevex.sprinttimer.data.workout;

public enum WorkoutHolder {

    INSTANCE;

    private StartedWorkout workout;
    private StartedWorkout lastWorkout;

    public StartedWorkout getLastWorkout() {
        return lastWorkout;
    }

    public StartedWorkout getWorkout() {
        return this.workout;
    }

    public void clearWorkout() {
        this.workout = null;
    }

    public void setLastWorkout(StartedWorkout workout) {
        lastWorkout = workout;
    }

    public void setWorkout(StartedWorkout workout) {
        this.workout = workout;
        setLastWorkout(workout);
    }

}
