package kd.fi.pa.utils;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import org.apache.commons.beanutils.BeanUtilsBean2;
import org.apache.commons.beanutils.ContextClassLoaderLocal;

/**
 * Subclass of BeanUtilsBean2 that keeps one instance per context classloader, so code loaded by
 * different classloaders never shares the same bean utility state.
 */
public class IDataBeanUtil extends BeanUtilsBean2 {

    private static final ContextClassLoaderLocal<IDataBeanUtil> BEANS_BY_CLASSLOADER = new ContextClassLoaderLocal<IDataBeanUtil>() {
        // Creates the instance for a context classloader that has none yet
        protected IDataBeanUtil initialValue() {
            return new IDataBeanUtil();
        }
    };

    public IDataBeanUtil() {
        super();
    }

    /**
     * Gets the instance bound to the current thread's context classloader.
     *
     * @return the {@link IDataBeanUtil} instance for the thread's context
     *         classloader
     */
    public static IDataBeanUtil getInstance() {
        return BEANS_BY_CLASSLOADER.get();
    }

    /**
     * Sets the instance bound to the current thread's context classloader.
     *
     * @param newInstance the {@link IDataBeanUtil} instance to set for the thread's
     *                    context classloader
     */
    public static void setInstance(final IDataBeanUtil newInstance) {
        BEANS_BY_CLASSLOADER.set(newInstance);
    }

    /**
     * Converts any lookup failure, such as NoSuchMethodException, into IllegalArgumentException,
     * so callers face one unchecked exception type.
     */
    public static <T> Constructor<T> getConstructor(Class<T> clazz, Class... parameterTypes) {
        try {
            return clazz.getConstructor(parameterTypes);
        } catch (Exception ex) {
            String msg = String.format("Class[%s] not support parameterTypes[%s] Constructor!", clazz, Arrays.toString(parameterTypes));
            throw new IllegalArgumentException(msg, ex);
        }
    }


    /**
     * Returns null for a null class. Otherwise every failure to build the object is rethrown as
     * IllegalArgumentException.
     */
    public static <T> T getClassNewInstance(Class<T> classType, Object... objects) {

        if (classType == null) {
            return null;
        }

        try {
            T result;
            // Constructor lookup uses the exact runtime class of each argument, so a constructor
            // declared with a supertype or a primitive parameter is not matched. A null argument
            // fails with a NullPointerException, which is then rethrown as
            // IllegalArgumentException.
            if (objects != null && objects.length > 0) {
                Class[] paramTypes = new Class[objects.length];
                for (int i = 0; i < objects.length; i++) {
                    paramTypes[i] = objects[i].getClass();
                }
                result = getConstructor(classType, paramTypes).newInstance(objects);
            } else {
                // No arguments, or a null array, means the public no-arg constructor is used.
                result = classType.newInstance();
            }
            return result;
        } catch (Exception ex) {
            String msg = String.format("Class[%s] not support parameterTypes[%s] Constructor!", classType, Arrays.toString(objects));
            throw new IllegalArgumentException(msg, ex);
        }
    }


    public static <T> Class<T> getClassByName(String classFullName) {
        if (classFullName == null) {
            return null;
        }
        try {
            // Unchecked cast: the caller's T is not verified against the loaded class.
            return (Class<T>) Class.forName(classFullName);
        } catch (Exception ex) {
            throw new IllegalArgumentException(String.format("Invalid Class Name: %s", classFullName), ex);
        }

    }


}
