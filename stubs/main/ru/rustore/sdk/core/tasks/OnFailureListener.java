// Stand-in for RuStore core's OnFailureListener: only the members this project calls.
package ru.rustore.sdk.core.tasks;

public interface OnFailureListener {
    void onFailure(Throwable throwable);
}
