/*
 * Combines several validators into one: validate runs each in list order, records which ones
 * return false and, by default, stops at the first failure. The recorded failures are what
 * isPassed and show later read, so neither reports anything until validate has run, and reset
 * returns to that state. Validators come from a constructor, setValidators or the add methods, and
 * the list passed in is kept as given rather than copied.
 */
package com.jalrilia.mobile.validation;

import java.util.ArrayList;
import java.util.List;

public class Validation implements Validator {

	private boolean stopOnFirstFailure = true;
	private List<Validator> validators = new ArrayList<Validator>();
	/**
	 * Null means validate has not run since construction or reset; an empty list means the last
	 * run passed.
	 */
	private List<Validator> failedValidators = null;

	public Validation() {
	}

	public Validation(List<Validator> validators) {
		setValidators(validators);
	}

	/**
	 * A null array keeps the default empty list; elements are copied into a new list so later
	 * changes to the array are not seen.
	 */
	public Validation(Validator... validators) {
		if (validators != null) {
			List<Validator> list = new ArrayList<Validator>();
			for (Validator validator : validators) {
				list.add(validator);
			}
			setValidators(list);
		}
	}

	public void addValidator(Validator validator) {
		getValidators().add(validator);
	}

	public void addValidators(List<Validator> validators) {
		getValidators().addAll(validators);
	}

	protected List<Validator> getFailedValidators() {
		return failedValidators;
	}

	public List<Validator> getValidators() {
		return validators;
	}

	/**
	 * Before any run or after reset the failure list is null, so this returns false rather than
	 * true.
	 */
	public boolean isPassed() {
		List<Validator> failedValidators = getFailedValidators();
		return failedValidators != null && failedValidators.isEmpty();
	}

	public boolean isStopOnFirstFailure() {
		return stopOnFirstFailure;
	}

	public void reset() {
		setFailedValidators(null);
	}

	protected void setFailedValidators(List<Validator> failedValidators) {
		this.failedValidators = failedValidators;
	}

	public void setStopOnFirstFailure(boolean stopOnFirstFailure) {
		this.stopOnFirstFailure = stopOnFirstFailure;
	}

	public void setValidators(List<Validator> validators) {
		this.validators = validators;
	}

	/**
	 * Only failures from the latest validate call are shown, in the order they were found.
	 */
	public void show() {
		List<Validator> failedValidators = getFailedValidators();

		if (failedValidators != null) {
			for (Validator validator : failedValidators) {
				validator.show();
			}
		}
	}

	/**
	 * With A passing and B and C failing, stop-on-first-failure never calls C and records [B];
	 * with it off, [B, C] is recorded; both return false.
	 */
	public boolean validate() {
		boolean pass = true;
		boolean stopOnFirstFailure = isStopOnFirstFailure();
		List<Validator> validators = getValidators();
		List<Validator> failedValidators = new ArrayList<Validator>();

		if (validators != null) {
			for (Validator validator : validators) {
				if (!validator.validate()) {
					pass = false;
					failedValidators.add(validator);
					if (stopOnFirstFailure) {
						break;
					}
				}
			}
			// When the validator list is null, failures from an earlier run are left as they were.
			setFailedValidators(failedValidators);
		}

		return pass;
	}
}
