package se.dradedex.component;

/**
 * A direction given as a position on a clock face: 12 is up, 3 is right, 6 is down and 9 is left.
 * Used to tell on which side of a component a speech bubble shows.
 */
public class Hour {

    private final int hour;

    /**
     * @param hour 1 to 12; other values are taken modulo 12
     */
    public Hour(int hour) {
        this.hour = hour;
    }

    /**
     * The direction in radians, clockwise from 12 o'clock; e.g. 3 gives pi/2.
     */
    public double getAngle() {
        return Math.floorMod(hour, 12) * Math.PI / 6;
    }
}
