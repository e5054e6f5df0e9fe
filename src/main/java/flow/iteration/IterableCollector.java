package flow.iteration;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import java.util.Iterator;

/**
 * Base for a suspending collector called in the Kotlin coroutine calling style. Subclasses
 * implement emit and emitAll. collect runs emitAll over the sequence's iterator.
 */
abstract public class IterableCollector {

    abstract public Object emit(Object t, Continuation<? super Unit> cont);

    abstract public Object emitAll(Iterator iterator, Continuation<? super Unit> cont);

    // Emits every element of the source; a suspension marker is passed on unchanged.
    public final Object collect(ItemSequence source, Continuation<? super Unit> cont) {
        Object result = emitAll(source.iterator(), cont);
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        // Any result other than the suspension marker is discarded and replaced by Unit.
        return Unit.INSTANCE;
    }
}
