/*
 * Runs as a WorkManager background job that builds a repository over the database DAO, runs
 * fetchAndProcessSlots(true), and maps its Result to a worker outcome.
 */
package com.example.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.data.local.TerminkoDatabase
import com.example.data.repository.TerminkoRepository

class TerminkoWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        Log.d("TerminkoWorker", "Zagon preverjanja v ozadju...")
        
        val database = TerminkoDatabase.getDatabase(applicationContext)
        val dao = database.terminkoDao()
        val repository = TerminkoRepository(applicationContext, dao)

        val result = repository.fetchAndProcessSlots(true)
        
        return if (result.isSuccess) {
            Log.d("TerminkoWorker", "Preverjanje v ozadju uspešno zaključeno.")
            Result.success()
        } else {
            Log.e("TerminkoWorker", "Preverjanje v ozadju ni uspelo: ${result.exceptionOrNull()?.message}")
            // Every failure, whatever its exception, becomes retry, so WorkManager reschedules the
            // job with backoff instead of marking it failed.
            Result.retry()
        }
    }
}
