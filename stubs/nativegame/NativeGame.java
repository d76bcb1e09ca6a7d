package nativegame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game's C++ side, which the Java code calls through its native methods: the
 * shadows beside this class record each call in order as one line, "name(arg, arg, ...)" with
 * a byte[] as its length, and print it.
 */
public final class NativeGame {
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? ", " : "").append(args[i] instanceof byte[] ? ((byte[]) args[i]).length : args[i]);
        }
        call.append(')');
        System.out.println("native game <- " + call);
        CALLS.add(call.toString());
    }
}
