/* Stand-in for the grid test runner host (not served): annotation look-up along a class hierarchy. */
package com.mileren.tgrid.annotations;

import java.lang.annotation.Annotation;

/**
 * Finds an annotation on a class or its superclasses, whether or not the annotation type is marked
 * inherited.
 */
public class AnnotationProvider
{
    /**
     * @return the annotation of the class itself, else of its nearest superclass carrying it; null
     *         if none does
     */
    public static <A extends Annotation> A getAnnotation(Class<?> clazz, Class<A> annotationClass)
    {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass())
        {
            A annotation = c.getAnnotation(annotationClass);
            if (annotation != null)
                return annotation;
        }
        return null;
    }
}
