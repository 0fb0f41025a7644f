// Stand-in for Google Play services' Task API, which Maven can't put on a class path (an AAR):
// a task that is complete when it is returned, so each listener runs as it is added. The in-memory
// database never fails, so no task does.
package com.google.android.gms.tasks

class Task<T> internal constructor(val result: T) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        // Runs the listener at once on the caller's thread, whereas Play services' Task schedules
        // it on the main thread even when already complete.
        listener.onSuccess(result)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener) = this

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
