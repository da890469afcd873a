package io.obrifen.axyra.stub;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native engine (tests and the example only): the list of stand-in classes whose
 * static methods the JNI bridge (stubs/bridge/axyra_bridge.c) binds to AxyraNative's natives by
 * name and JNI descriptor. A class that is not there is skipped; the first class holding a method
 * wins.
 */
public final class Bridge {

    private static final String[] NAMES = {
        "CoreNatives", "WorkbookNatives", "StyleNatives", "LayoutNatives", "MarkupNatives",
        "DataToolNatives", "TableNatives", "PivotNatives", "ChartNatives", "DrawingNatives",
        "FileNatives", "RenderNatives",
    };

    private Bridge() {}

    /** The stand-in classes present on the classpath, in binding order. */
    public static Class<?>[] classes() {
        List<Class<?>> out = new ArrayList<>();
        for (String name : NAMES) {
            try {
                out.add(Class.forName(Bridge.class.getPackageName() + "." + name));
            } catch (ClassNotFoundException e) {
                // Not written yet: its natives throw UnsatisfiedLinkError when called.
            }
        }
        return out.toArray(new Class<?>[0]);
    }
}
