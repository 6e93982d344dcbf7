/*
 * Contract for a check: validate returns pass or fail, and show presents its result.
 */
package com.jalrilia.mobile.validation;

public interface Validator {

	public void show();

	public boolean validate();
}
