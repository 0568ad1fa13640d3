/*
 * Checks that runWorkerTask drives a CoroutineWorker and completes the worker's internal future,
 * either with the value doWork returns or with the exception doWork throws. The test worker is
 * built by hand with a direct executor so that everything runs on the calling thread. runBlocking
 * waits for the task, and run() then reads the future, which is already settled.
 */
package com.syvaren.bd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import androidx.work.CoroutineWorker;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import app.bootstrap.NotificationPermissionTaskKt;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.function.Supplier;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionTaskTest {
    /**
     * Runs each task at once on the calling thread, so no thread pool or looper has to be driven.
     */
    private static final Executor DIRECT = Runnable::run;

    private static final class Worker extends CoroutineWorker {
        private final Supplier<Result> work;

        Worker(Context context, Supplier<Result> work) {
            // The direct executor is passed both as the background executor and inside the task
            // executor, keeping all of WorkManager's steps synchronous.
            super(context, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(), new WorkerParameters.RuntimeExtras(),
                    1, 0, DIRECT, new WorkManagerTaskExecutor(DIRECT), WorkerFactory.getDefaultWorkerFactory(), null, null));
            this.work = work;
        }

        @Override
        public Object doWork(Continuation<? super Result> continuation) {
            return work.get();
        }
    }

    private static ListenableWorker.Result run(Worker worker) throws Exception {
        // The lambda is the suspend block that runBlocking runs. It passes its continuation on, so
        // runWorkerTask can suspend if it needs to.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> NotificationPermissionTaskKt.runWorkerTask(worker, continuation));
        // CoroutineWorker's internal future, as the Kotlin compiler names it for other modules
        return worker.getFuture$work_runtime_ktx_release().get();
    }

    @Test
    public void futureGetsTheWorkersResultOrItsException() throws Exception {
        Context context = TestApp.app();
        assertEquals(ListenableWorker.Result.success(), run(new Worker(context, ListenableWorker.Result::success)));

        IllegalStateException error = new IllegalStateException("no network");
        try {
            // The supplier throws instead of returning, so doWork fails with exactly this
            // exception.
            run(new Worker(context, () -> {
                throw error;
            }));
            // AssertionError is not an ExecutionException, so reaching this line fails the test:
            // the future completed normally.
            throw new AssertionError("the future should hold the exception");
        } catch (ExecutionException e) {
            // assertSame requires the very object thrown, not a wrapper or a copy, as the cause.
            assertSame(error, e.getCause());
        }
    }
}
