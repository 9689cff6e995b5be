/*
 * Cubic easing: each method returns start + end * f, with f going from 0 at time 0 to 1 at time ==
 * duration, so end is the total change, not the final value.
 */
package com.raltalix.quavovel.ui.components.imagezoom.easing;

public class Cubic implements Easing {
    public double easeOut(double time, double start, double end, double duration) {
        return end * ((time = time / duration - 1) * time * time + 1) + start;
    }

    public double easeIn(double time, double start, double end, double duration) {
        return end * (time /= duration) * time * time + start;
    }

    public double easeInOut(double time, double start, double end, double duration) {
        if ((time /= duration / 2) < 1) return end / 2 * time * time * time + start;
        return end / 2 * ((time -= 2) * time * time + 2) + start;
    }
}
