// Stand-in for Google Play services' Task (com.google.android.gms.tasks), which only a watch with
// Play services can complete. Every task here is complete when it is made, and its listeners run
// on the main thread, as Play services runs them.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T> private constructor(private val result: T?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> = apply {
        @Suppress("UNCHECKED_CAST")
        if (isSuccessful) main.post { listener.onSuccess(result as T) }
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply {
        exception?.let { main.post { listener.onFailure(it) } }
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = apply {
        main.post { listener.onComplete(this) }
    }

    companion object {
        private val main by lazy { Handler(Looper.getMainLooper()) }

        fun <T> forResult(result: T): Task<T> = Task(result, null)

        fun <T> forException(exception: Exception): Task<T> = Task(null, exception)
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
