// Stand-in for Play services' Task: only the members this project calls.
package com.google.android.gms.tasks;

/**
 * The result of an asynchronous call, handed to its listeners once it is complete.
 */
public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
