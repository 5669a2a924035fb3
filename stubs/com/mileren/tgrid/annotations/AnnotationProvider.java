/* Stand-in for the grid test runner host (not served): annotation look-up along a class hierarchy. */
package com.mileren.tgrid.annotations;

import java.lang.annotation.Annotation;

/**
 * Finds an annotation on a class, its superclasses or its interfaces, whether or not the annotation
 * type is marked inherited.
 */
public class AnnotationProvider
{
    /**
     * @return the first annotation found, the class itself first, then its superclasses, then the
     *         interfaces of each; null if none carries it
     */
    public static <A extends Annotation> A getAnnotation(Class<?> clazz, Class<A> annotationClass)
    {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass())
        {
            A annotation = c.getAnnotation(annotationClass);
            if (annotation != null)
                return annotation;
        }
        for (Class<?> c = clazz; c != null; c = c.getSuperclass())
        {
            for (Class<?> i : c.getInterfaces())
            {
                A annotation = getAnnotation(i, annotationClass);
                if (annotation != null)
                    return annotation;
            }
        }
        return null;
    }
}
