/*
 * Runs a background task behind a validation gate and routes the outcome to overridable hooks. On
 * the UI thread, onPreExecute runs doBefore and then builds a fresh Validation that subclasses
 * fill in through addValidations. doInBackground runs doTask only if that validation passes, and
 * it stores any throwable instead of letting it escape. onPostExecute then calls onSuccess,
 * onException or onValidationFailed, and doAfter always runs last. The validation and exception
 * fields carry state from one phase to the next, so each instance serves one run.
 */
package com.jalrilia.mobile.util;

import android.os.AsyncTask;

import com.jalrilia.mobile.validation.Validation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Asynchronous task for UI operations and execution.</p>
 *
 */
public abstract class AsyncUITask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {

    private Throwable exception;
    private Log log = LogFactory.getLog(this.getClass());
    private Validation validation;

    protected void addValidations(Validation validation) {
        // Add to or override
    }

    protected void doAfter() {
        // Add to or override
    }

    protected void doBefore() {
        // Add to or override
    }

    /**
     * Any throwable raised here, errors included, is kept for onPostExecute rather than ending the
     * worker thread.
     */
    protected abstract Result doTask(Params... params) throws Throwable;

    /**
     * <p>Performs the active task when validation is passed.</p>
     *
     * @see AsyncTask#doInBackground(Object[])
     */
    @Override
    protected Result doInBackground(Params... params) {
        Result retVal = null;

        // Relies on onPreExecute, which AsyncTask runs first, having set the validation.
        Validation validation = getValidation();
        boolean passed = validation.validate();
        if (passed) {

            try {

                retVal = doTask(params);

            } catch (Throwable th) {
                setException(th);
            }

        }

        // Null when validation fails, when doTask throws or when doTask itself returns null.
        // onPostExecute tells these cases apart through the validation and exception fields.
        return retVal;
    }

    /**
     * Get the exception.
     *
     * @return The exception.
     */
    protected Throwable getException() {
        return this.exception;
    }

    protected Log getLog() {
        return this.log;
    }

    protected Validation getValidation() {
        return this.validation;
    }

    protected boolean isExceptionThrown() {

        Throwable ex = getException();
        boolean exceptionThrown = (ex != null);
        return exceptionThrown;
    }

    protected void onException(Throwable th) {
        Log log = this.log;
        log.error("Task did not complete successfully", th);
    }

    @Override
    protected void onPostExecute(Result result) {

        try {

            super.onPostExecute(result);

            Validation validation = getValidation();
            boolean passed = validation.isPassed();
            // A failed validation takes precedence: no exception can have been stored, since
            // doTask did not run.
            if (passed) {

                // Success
                boolean exceptionThrown = isExceptionThrown();
                if (!exceptionThrown) {

                    // Success
                    onSuccess(result);

                } else {

                    // Error
                    Throwable ex = getException();
                    onException(ex);

                }

            } else {

                // Validation failed
                onValidationFailed(validation);
            }

        } finally {
            // Runs whichever branch is taken, even if a hook throws.
            doAfter();
        }

    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        // Let the caller perform its pre-processing
        doBefore();

        // Let the caller perform its validation
        Validation validation = new Validation();
        // A new Validation for each run, so rules added by addValidations never carry over from an
        // earlier execution.
        addValidations(validation);
        setValidation(validation);

    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        super.onProgressUpdate(values);

        // Each value is logged on its own line.
        for (Progress progress : values) {
            Log log = this.log;
            String str = String.format("Progress update: %s", progress);
            log.info(str);
        }

    }

    protected void onSuccess(Result result) {
        Log log = this.log;
        String str = String.format("Task completed successfully: %s", result);
        log.info(str);
    }

    protected void onValidationFailed(Validation validation) {
        validation.show();
    }

    protected void setException(Throwable exception) {
        this.exception = exception;
    }

    protected void setLog(Log log) {
        this.log = log;
    }

    protected void setValidation(Validation validation) {
        this.validation = validation;
    }

}
