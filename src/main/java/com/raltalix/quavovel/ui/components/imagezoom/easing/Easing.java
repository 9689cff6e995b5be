package com.raltalix.quavovel.ui.components.imagezoom.easing;

/**
 * Easing curve: value at time (0..duration) going from start by the change end.
 */
public interface Easing {

    /**
     * The target is start + end, e.g. start 1 and end 1.5 reach 2.5 at time = duration.
     */
    double easeOut(double time, double start, double end, double duration);

    double easeIn(double time, double start, double end, double duration);

    double easeInOut(double time, double start, double end, double duration);
}
