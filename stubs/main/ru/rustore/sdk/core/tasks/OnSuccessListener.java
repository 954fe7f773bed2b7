// Stand-in for RuStore core's OnSuccessListener: only the members this project calls.
package ru.rustore.sdk.core.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
