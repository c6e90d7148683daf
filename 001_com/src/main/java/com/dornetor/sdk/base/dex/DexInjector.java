package com.dornetor.sdk.base.dex;

import android.content.Context;
import android.util.Log;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * Puts the dex elements of a jar in front of the app class loader's own, so classes of the jar
 * are found by the app's loader first.
 */
public class DexInjector {
    private static final String TAG = "DornetorDex";

    /**
     * Does nothing when the app's loader is no BaseDexClassLoader, since pathList is declared
     * there. Reflection failures go to the caller.
     */
    public static void inject(Context context, String jarPath) throws Exception {
        ClassLoader appLoader = context.getClassLoader();
        if (!(appLoader instanceof BaseDexClassLoader)) {
            Log.d(TAG, "app class loader is no BaseDexClassLoader, not injected: " + appLoader);
            return;
        }
        File optimizedDir = context.getDir("dex", Context.MODE_PRIVATE);
        // This loader is built only to get the jar's dex elements. Its optimized output goes to
        // the app's private "dex" directory.
        DexClassLoader jarLoader = new DexClassLoader(jarPath, optimizedDir.getAbsolutePath(),
                null, appLoader);

        Object appPathList = getField(BaseDexClassLoader.class, appLoader, "pathList");
        Object jarPathList = getField(BaseDexClassLoader.class, jarLoader, "pathList");
        Object appElements = getField(appPathList.getClass(), appPathList, "dexElements");
        Object jarElements = getField(jarPathList.getClass(), jarPathList, "dexElements");

        // Jar elements go first so lookups find them before the app's own. Example: 1 jar element
        // and 3 app elements give a 4-slot array, with the jar at 0 and the app at 1 to 3.
        int jarCount = Array.getLength(jarElements);
        int appCount = Array.getLength(appElements);
        // The new array must have the field's own element type, or setting dexElements fails.
        Object elements = Array.newInstance(appElements.getClass().getComponentType(),
                jarCount + appCount);
        System.arraycopy(jarElements, 0, elements, 0, jarCount);
        System.arraycopy(appElements, 0, elements, jarCount, appCount);

        Field field = appPathList.getClass().getDeclaredField("dexElements");
        field.setAccessible(true);
        field.set(appPathList, elements);
        Log.d(TAG, "injected " + jarCount + " dex elements of " + jarPath);
    }

    private static Object getField(Class<?> clazz, Object object, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
