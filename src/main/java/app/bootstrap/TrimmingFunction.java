/*
 * Stateless Function1 shared through INSTANCE that returns its String argument without leading or
 * trailing whitespace, and throws on null.
 */
package app.bootstrap;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

// Trims a string
public final class TrimmingFunction extends Lambda implements Function1 {
    public static final TrimmingFunction INSTANCE = new TrimmingFunction(1);

    public TrimmingFunction(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        Intrinsics.checkNotNullParameter(str, "it");
        return StringsKt.trim(str).toString();
    }
}
