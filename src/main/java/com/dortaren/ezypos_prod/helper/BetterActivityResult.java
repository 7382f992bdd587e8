/*
 * Wraps one registered ActivityResultLauncher so that each launch brings its own callback. launch
 * stores the callback in a single shared field and then starts the launcher. The registered result
 * lambda reads that callback, clears the field, and only then calls it. Only one launch can be
 * pending: a second launch before the first result replaces the first callback.
 */
package com.dortaren.ezypos_prod.helper;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Registers one Activity Result launcher on an activity or fragment and lets each launch bring its
 * own callback. Registration must happen before the owner is created (a field initializer does).
 */
public class BetterActivityResult<Input, Result> {

    public interface OnActivityResult<O> {
        void onActivityResult(O result);
    }

    /**
     * Factory for plain activity launches that take an Intent and return the ActivityResult with
     * its result code and data.
     */
    public static BetterActivityResult<Intent, ActivityResult> registerActivityForResult(ActivityResultCaller caller) {
        return new BetterActivityResult<>(caller, new ActivityResultContracts.StartActivityForResult());
    }

    private final ActivityResultLauncher<Input> launcher;
    /**
     * Null when no launch is pending, and a result that arrives then is ignored.
     */
    private OnActivityResult<Result> onActivityResult;

    private BetterActivityResult(ActivityResultCaller caller, ActivityResultContract<Input, Result> contract) {
        launcher = caller.registerForActivityResult(contract, result -> {
            // The callback of the last launch gets the result; it is dropped once used.
            OnActivityResult<Result> callback = onActivityResult;
            onActivityResult = null;
            if (callback != null) callback.onActivityResult(result);
        });
    }

    public void launch(Input input, OnActivityResult<Result> onActivityResult) {
        // The callback must be stored before launching, because the result lambda reads this
        // field.
        this.onActivityResult = onActivityResult;
        launcher.launch(input);
    }
}
