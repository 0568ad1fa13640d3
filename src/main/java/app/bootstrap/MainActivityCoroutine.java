/*
 * Suspend lambda whose body calls activity.loadConfig and returns its result. invoke builds a
 * fresh instance through create with the given continuation, then runs invokeSuspend on it with
 * Unit. Every mode value leads to that same body.
 */
package app.bootstrap;

import com.syvaren.bd.MainActivity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

// Coroutine body that runs loadConfig on the activity's config
public final class MainActivityCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int mode;
    public final MainActivity activity;

    public MainActivityCoroutine(MainActivity activity, Continuation continuation, int mode) {
        // Arity 2 matches the Function2 shape: one receiver argument plus the continuation.
        super(2, continuation);
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        switch (mode) {
            case 0:
                return new MainActivityCoroutine(activity, continuation, 0);
            default:
                return new MainActivityCoroutine(activity, continuation, 1);

        }
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        switch (mode) {
            case 0:
                return ((MainActivityCoroutine) create(obj, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((MainActivityCoroutine) create(obj, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);

        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (mode) {
            case 0:
                // throwOnFailure rethrows when the resumed value is a failed Result, so such an
                // error surfaces here and loadConfig is not called.
                ResultKt.throwOnFailure(obj);
                return activity.loadConfig();

            default:
                ResultKt.throwOnFailure(obj);
                return activity.loadConfig();

        }
    }
}
