package com.raltalix.quavovel.domain.models;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of a QuavovelQuery, one map of column to value each (numbers come as Double).
 */
@SuppressWarnings("serial")
public class QuavovelQueryResult extends ArrayList<Map<String, Object>> {
}
