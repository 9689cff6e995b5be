package com.raltalix.quavovel.synchro;

import java.util.LinkedHashSet;

/**
 * Set that iterates in insertion order; keySet of PositionPreserveMap.
 */
@SuppressWarnings("serial")
public class PositionPreserveSet<E> extends LinkedHashSet<E> {
}
