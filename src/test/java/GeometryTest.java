/*
 * Drives Geometry directly, without the phone. ride loads a level and track into Settings, sets
 * the vehicle, and calls prepare and resetRace, and then each test calls step in a loop with the
 * controls array set by hand. step returns 0 and 4 while the ride goes on. The tests expect 1 with
 * reachedFinish set at the finish, 2 and 3 with it unset, and 5 after 1 when stepping continues.
 * until counts only steps that do not return 4, so time spent before the start line is left out of
 * the count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The bike on the shipped tracks, stepped as Micro's race loop steps it. */
public class GeometryTest {
    private final Settings settings = new Settings();
    private final Geometry rider = new Geometry(this.settings);

    /**
     * The shared settings object is what the rider reads, so load must come before the calls on
     * the rider.
     */
    private void ride(int level, int track, int vehicle) {
        this.settings.load(level, track);
        this.rider.setVehicle(vehicle);
        this.rider.prepare();
        this.rider.resetRace();
    }

    /** Steps until a status other than riding and waiting; returns it and counts timed steps. */
    private int until(int[] timedSteps) {
        // The loop is capped at 6000 steps. If the ride never ends within the cap, the method
        // returns 0, which fails every assertion that expects an end status.
        for (int i = 0; i < 6000; ++i) {
            int status = this.rider.step();
            if (status != 4) {
                timedSteps[0]++;
            }
            if (status != 0 && status != 4) {
                return status;
            }
        }
        return 0;
    }

    @Test
    public void heldAccelerateFinishesTheFirstTrackAfterWaitingForTheStartLine() {
        ride(0, 0, 0);
        this.rider.controls[0] = true;
        // The first step with throttle still returns 4, because the bike starts behind the start
        // line.
        assertEquals(4, this.rider.step());
        int[] timed = new int[1];
        assertEquals(1, until(timed));
        assertTrue(this.rider.reachedFinish);
        // Timed from the start line, not from the standing start behind it.
        assertTrue(timed[0] > 500 && timed[0] < 1500);
    }

    @Test
    public void crossingTheFinishOnTheRearWheelAloneIsAStunt() {
        ride(0, 0, 0);
        this.rider.controls[0] = true;
        // Shifting left by 3 and then right by 16 converts the finish point's x to partX's scale.
        // For example, 1 << 13 becomes 1 << 16, then 1.
        int finishX = this.settings.track.points[this.settings.track.finishPoint][0] << 3 >> 16;
        int status = 4;
        for (int i = 0; i < 6000 && (status == 0 || status == 4); ++i) {
            this.rider.update();
            // Each step, leaning back (control 3) turns on once the rear part is within 40 units
            // of the finish and stays on after that. That ride ends with 2 rather than 1.
            this.rider.controls[3] = this.rider.partX[1] > finishX - 40;
            status = this.rider.step();
        }
        assertEquals(2, status);
        assertFalse(this.rider.reachedFinish);
    }

    @Test
    public void leaningBackHardFlipsTheBikeOntoTheRidersHead() {
        ride(0, 0, 0);
        this.rider.controls[0] = true;
        this.rider.controls[3] = true;
        // With full throttle and leaning back from the start, the ride ends with 3 and never
        // reaches the finish.
        assertEquals(3, until(new int[1]));
        assertFalse(this.rider.reachedFinish);
    }

    @Test
    public void ridingOnPastTheFinishFallsOffTheEndOfTheWorld() {
        ride(0, 0, 3);
        this.rider.controls[0] = true;
        assertEquals(1, until(new int[1]));
        int status = 1;
        // After status 1, stepping goes on for at most 1000 steps while the status stays 1, and it
        // must end with 5.
        for (int i = 0; i < 1000 && status == 1; ++i) {
            status = this.rider.step();
        }
        assertEquals(5, status);
    }

    @Test
    public void aStrongerEngineIsFaster() {
        // Track 1 is ridden with vehicles 0 to 3 in turn. The timed step counts must fall strictly
        // as the vehicle index rises.
        int[] times = new int[4];
        for (int vehicle = 0; vehicle < 4; ++vehicle) {
            ride(0, 1, vehicle);
            this.rider.controls[0] = true;
            int[] timed = new int[1];
            assertEquals(1, until(timed));
            times[vehicle] = timed[0];
        }
        assertTrue(times[0] > times[1] && times[1] > times[2] && times[2] > times[3]);
    }

    @Test
    public void theDemoRidesItselfFromTheStartAndPrepareHandsTheBikeBack() {
        ride(0, 0, 0);
        // With no control set, reset makes isActive true and the bike still reaches status 1.
        // prepare and resetRace then make it inactive, and for 100 steps it only waits with status
        // 4.
        this.rider.reset();
        assertTrue(this.rider.isActive());
        assertEquals(1, until(new int[1]));
        this.rider.prepare();
        this.rider.resetRace();
        assertFalse(this.rider.isActive());
        for (int i = 0; i < 100; ++i) {
            assertEquals(4, this.rider.step());
        }
    }

    @Test
    public void everyTrackCanBeRiddenToItsFinish() {
        for (int level = 0; level < 3; ++level) {
            // The number of tracks in each of the three levels comes from trackNames, so every
            // listed track is ridden with vehicle 1.
            for (int track = 0; track < this.settings.trackNames[level].length; ++track) {
                ride(level, track, 1);
                this.rider.reset();
                assertEquals("track " + level + "/" + track, 1, until(new int[1]));
            }
        }
    }

    @Test
    public void lengthIsTheFixedPointHypotenuse() {
        // Arguments and result are in 16.16 fixed point, and the sign of an argument does not
        // change the length: 3 and -4 give 5, and -3000 gives 3000.
        assertEquals(5 << 16, Geometry.length(3 << 16, -4 << 16));
        assertEquals(0, Geometry.length(0, 0));
        assertEquals(3000 << 16, Geometry.length(-3000 << 16, 0));
    }
}
