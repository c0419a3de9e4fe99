package com.huawei.migration;

import java.util.HashMap;
import java.util.Map;

/**
 * Constraint facts collected by the pre-migration walk, keyed by the resolved table name.
 */
public abstract class AbsPreMigrationParseInfo {

	/**
	 * The getters hand out these live maps, so callers see later additions and their changes stay
	 * in this object.
	 */
	protected Map<String, String> uniqueConstraint = new HashMap<>();
	protected Map<String, Integer> constraintNumber = new HashMap<>();

	public Map<String, String> getUniqueConstraint() {
		return uniqueConstraint;
	}

	public Map<String, Integer> getConstraintNumber() {
		return constraintNumber;
	}

	/**
	 * Records a UNIQUE constraint of a table; the first one wins.
	 */
	void setUniqueConstraint(String table, String constraint) {
		uniqueConstraint.putIfAbsent(table, constraint);
	}

	/**
	 * Counts one more PRIMARY KEY or UNIQUE constraint added to a table.
	 */
	void addConstraintNumber(String table) {
		// A table seen for the first time starts at 1.
		constraintNumber.merge(table, 1, Integer::sum);
	}
}
