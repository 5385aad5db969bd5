package com.ixtania.app.translation

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.tasks.await

/**
 * Suspends until the Play services task completes, returning its result or throwing its failure.
 */
suspend fun <T> awaitTask(task: Task<T>): T = task.await()
