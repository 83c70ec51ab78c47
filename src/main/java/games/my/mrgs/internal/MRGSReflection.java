package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reaches classes by name: createInstance wraps an instance made through the class's
 * no-argument constructor (also where it is not public), and invokeMethod calls its methods.
 */
public final class MRGSReflection {

    private final Object instance;

    private MRGSReflection(Object instance) {
        this.instance = instance;
    }

    /**
     * LinkageError counts as missing too, so a class present but unlinkable gives false.
     */
    public static boolean isClassExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Wraps null where the class is missing or can't be created.
     */
    public static MRGSReflection createInstance(String className) {
        Object instance = null;
        try {
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            // Lets a non-public no-argument constructor be used.
            constructor.setAccessible(true);
            instance = constructor.newInstance();
        } catch (Exception | LinkageError e) {
            MRGSLog.d("MRGSReflection couldn't create " + className + ", cause: " + e);
        }
        return new MRGSReflection(instance);
    }

    public Object getInstance() {
        return instance;
    }

    /**
     * Calls a method of the instance by name; null where there is no instance or the call fails.
     */
    public Object invokeMethod(String methodName, Class<?>[] parameterTypes, Object... args) {
        if (instance == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, inherited ones included, and the parameter
            // types must match exactly.
            Method method = instance.getClass().getMethod(methodName, parameterTypes);
            return method.invoke(instance, args);
        } catch (Exception | LinkageError e) {
            MRGSLog.d("MRGSReflection couldn't call " + methodName + ", cause: " + e);
            // Null also comes back from void methods and from methods that return null, so null
            // alone does not mean failure.
            return null;
        }
    }
}
