/*
 * Builds test objects of one interface in one of seven flavours by reflection. The concrete class
 * name is the interface's full name plus a flavour suffix, and that class is loaded and
 * constructed with the given arguments. The space-taking constructor also registers a document
 * flavour's type descriptor with the space. newInstance, nullInstance, getConcreteClass and
 * getTypeName share this name-building and instantiation path, and newArray picks an array
 * component type from the flavour.
 */
package com.mileren.framework;

import com.mileren.document.SpaceDocument;
import com.mileren.internal.client.spaceproxy.ISpaceProxy;
import com.mileren.internal.metadata.ITypeDesc;
import com.mileren.internal.utils.ClassUtils;
import com.mileren.metadata.SpaceTypeDescriptor;
import com.j_spaces.core.IJSpace;

import java.lang.reflect.Constructor;

import net.jini.core.entry.Entry;

public class Factory<T>
{
    public enum Type{
        POJO, POJO_FIFO, ENTRY, POJO_EXTERNALIZABLE, ENTRY_EXTERNALIZABLE, DOCUMENT, DOCUMENT_FIFO;

        /**
         * Suffix appended to the interface's full name to form the concrete class name; for
         * example, DOCUMENT_FIFO gives DocumentFifo.
         */
        public String getTypeSuffix()
        {
            switch (this) {
                case POJO: return "Pojo";
                case POJO_EXTERNALIZABLE: return "PojoExternalizable";
                case POJO_FIFO: return "PojoFifo";
                case ENTRY: return "Entry";
                case ENTRY_EXTERNALIZABLE: return "EntryExternalizable";
                case DOCUMENT: return "Document";
                case DOCUMENT_FIFO: return "DocumentFifo";
                default: throw new UnsupportedOperationException();
            }
        }

        /**
         * Reads the flavour from the first argument by its exact, case-sensitive constant name:
         * {"POJO_FIFO"} gives POJO_FIFO, while {"pojo"}, an empty array or a null array give null,
         * because every exception is caught.
         */
        public static Type getFactoryType(String[] testArgs) {
            try {
                if (testArgs.length == 0)
                    return null;
                return Type.valueOf(testArgs[0]);
            } catch (Exception e) {
                return null;
            }
        }
    };


    /**
     * Interface whose full name is the base of every concrete class name; never reassigned after
     * construction.
     */
    private Class<T> clazz;
    private Type type;

    public Factory( Class<T> clazz, Type type )
    {
        // Rejected here because getEntries switches on the type, which throws on null, and
        // createInterfaceBasedInstance would return null for it.
        if(type == null) {
            throw new IllegalArgumentException(
                "Object type is null - check that: \n" +
                "1. getFactory(..) is called from within test run(..) \n"+
                "2. the type argument is passed in the permutation \n" +
                "3. there are no spelling mistakes in the type argument \n");
        }

        this.clazz = clazz;
        this.type = type;
    }

    public Factory( IJSpace space, Class<T> clazz, Type type )
    {
        this(clazz, type);

        try {
            // Only document flavours register a descriptor. The concrete class must expose a
            // static no-argument getTypeDescriptor, which is invoked with a null target, and the
            // space must be an ISpaceProxy for the registration cast.
            if (type == Type.DOCUMENT || type == Type.DOCUMENT_FIFO) {
                String concreteClassName = getConcreteClassName(clazz, type);
                Class documentClass = ClassUtils.forName(concreteClassName);
                SpaceTypeDescriptor typeDesc = (SpaceTypeDescriptor) documentClass.getMethod("getTypeDescriptor").invoke(null);
                ((ISpaceProxy) space).registerTypeDescriptor((ITypeDesc) typeDesc);
            }
        } catch (Exception e)
        {

        }
    }

    private String getConcreteClassName(Class<T> clazz, Type type) {
        String interfaceClassName = clazz.getName();
        // The prefix up to and including the last dot, plus the rest, rebuilds the full name
        // unchanged, so com.x.Foo with POJO becomes com.x.FooPojo.
        String baseClassName = interfaceClassName.substring(0, interfaceClassName.lastIndexOf('.') + 1);
        baseClassName += interfaceClassName.substring(interfaceClassName.lastIndexOf('.') + 1);
        String typeSuffix = type.getTypeSuffix();

        return baseClassName + typeSuffix;
    }

    /**
     * For every flavour but ENTRY, a missing concrete class gives null; for ENTRY it ends in
     * TestObjectCreationException.
     */
    public T newInstance( Object ... params ) throws TestObjectCreationException
    {
        return createInterfaceBasedInstance(clazz, type, params);
    }

    @Deprecated
    public static <T> T createInstance( Class<T> clazz, Type type, Object ... params ) throws TestObjectCreationException
    {
        // Only interfaces are accepted; a concrete class argument is refused rather than
        // instantiated.
        if(clazz.isInterface())
        {
            return createInterfaceBasedInstance(clazz, type, params);
        }else
        {
            throw new TestObjectCreationException("deprecated usage");
        }
    }

    /**
     * Passes Object.class, so POJO and POJO_EXTERNALIZABLE yield a bare new Object() rather than
     * the interface's class, and every other flavour yields null.
     */
    public <N> N nullInstance( ) throws TestObjectCreationException
    {
        if(clazz.isInterface())
        {
            if (type == Type.POJO || type == Type.POJO_EXTERNALIZABLE)
                return (N) createInterfaceBasedInstance(Object.class, type);
            else
                return null;
        }else
        {
            throw new TestObjectCreationException("only interface is supported");
        }
    }

    private static <T> T createInterfaceBasedInstance( Class<T> clazz, Type type, Object ... params ) throws TestObjectCreationException
    {
        String interfaceClassName = clazz.getName();
        String baseClassName = interfaceClassName.substring( 0, interfaceClassName.lastIndexOf( '.' ) + 1 );
        baseClassName += interfaceClassName.substring( interfaceClassName.lastIndexOf( '.' ) + 1 );

        // Try to create a concrete object
        String concreteClassName = baseClassName + "Entry";
        try
        {
            if( type == Type.ENTRY )
            {
                if( clazz == Object.class )
                    return null;
                
                 Class entryClass = ClassUtils.forName( concreteClassName );
                // A missing class is not caught locally here, so the outer catch wraps it in
                // TestObjectCreationException, whereas the other flavours return null for a
                // missing class.
                if ( ! Entry.class.isAssignableFrom( entryClass ))
                    throw new TestObjectCreationException( "Class [" + concreteClassName + "] must be an Entry" );
                
                return (T) createNewInstance( entryClass, params );
            }else if(type == Type.POJO)
            {
                String mdClassName = baseClassName + "Pojo";
                try {
                    // Object.class uses its public no-arg constructor and gives a plain Object;
                    // the POJO_FIFO, POJO_EXTERNALIZABLE and document branches do the same.
                    if( clazz == Object.class )
                    {
                        final Constructor con = clazz.getConstructor();

                        return (T)con.newInstance();
                    }

                    return (T) createNewInstance( ClassUtils.forName(mdClassName), params );
                } catch ( ClassNotFoundException e ) {
                    return null;
                }
            }
            else if(type == Type.POJO_FIFO)
            {
                String mdClassName = baseClassName + "PojoFifo";

                try {
                    if( clazz == Object.class )
                    {
                        final Constructor con = clazz.getConstructor();

                        return (T)con.newInstance();
                    }
                    return (T) createNewInstance( ClassUtils.forName(mdClassName), params );
                } catch ( ClassNotFoundException e ) {
                    return null;
                }
            }else if(type == Type.ENTRY_EXTERNALIZABLE)
            {
                String mdClassName = baseClassName + "EntryExternalizable";

                try {
                    if( clazz == Object.class )
                    {
                        return null;
                    }
                    return (T) createNewInstance( ClassUtils.forName(mdClassName), params );
                } catch ( ClassNotFoundException e ) {
                    return null;
                }
            }else if(type == Type.POJO_EXTERNALIZABLE)
            {
                String mdClassName = baseClassName + "PojoExternalizable";

                try {
                    if( clazz == Object.class )
                    {
                        final Constructor con = clazz.getConstructor();

                        return (T)con.newInstance();
                    }
                    return (T) createNewInstance( ClassUtils.forName(mdClassName), params );
                } catch ( ClassNotFoundException e ) {
                    return null;
                }
            }else if(type == Type.DOCUMENT)
            {
                String mdClassName = baseClassName + "Document";

                try {
                    if( clazz == Object.class )
                    {
                        final Constructor con = clazz.getConstructor();

                        return (T)con.newInstance();
                    }
                    return (T) createNewInstance( ClassUtils.forName(mdClassName), params );
                } catch ( ClassNotFoundException e ) {
                    return null;
                }
            }else if(type == Type.DOCUMENT_FIFO)
            {
                String mdClassName = baseClassName + "DocumentFifo";

                try {
                    if( clazz == Object.class )
                    {
                        final Constructor con = clazz.getConstructor();

                        return (T)con.newInstance();
                    }
                    return (T) createNewInstance( ClassUtils.forName(mdClassName), params );
                } catch ( ClassNotFoundException e ) {
                    return null;
                }
            }
 
            
            // Reached only by a null type, since each of the seven constants has its own branch.
            return null;
        }
        catch( Exception e ) {
            // Any other reflective failure, such as no matching constructor or a constructor that
            // throws, is wrapped here with its cause.
            throw new TestObjectCreationException( "Object Creation error", e );
        }
    }



    /**
     * The array's runtime component type follows the flavour: Object for the POJO kinds, Entry for
     * the entry kinds and SpaceDocument for the document kinds. A size of zero gives an empty
     * array, and a negative size throws NegativeArraySizeException.
     */
    private static Object[] getEntries(int numOfEntries, Type type){
        Object[] entries = null;

        switch(type){
            case POJO:
            case POJO_EXTERNALIZABLE:
            case POJO_FIFO:
                entries = new Object[ numOfEntries ];
                break;
            case ENTRY:
            case ENTRY_EXTERNALIZABLE:
                entries = new Entry[ numOfEntries ];
                break;
            case DOCUMENT:
            case DOCUMENT_FIFO:
                entries = new SpaceDocument[ numOfEntries ];
                break;
        }

        return entries;
    }

    public T[] newArray( int amount )
    {
        return (T[]) getEntries( amount, type );
    }

    public Class<?> getConcreteClass()
    {
        // Builds an instance with no arguments just to read its class; a missing concrete class
        // makes newInstance return null, which then throws NullPointerException here.
        return newInstance().getClass();
    }

    public String getTypeName() {
        // Document flavours are named by the interface's simple name, such as Foo, without making
        // an instance; the other flavours use the concrete class's full name, such as
        // com.x.FooPojo.
        if(type == Type.DOCUMENT || type == Type.DOCUMENT_FIFO){
            return clazz.getSimpleName();
        }
        return newInstance().getClass().getName();
    }

    private static Object createNewInstance( Class clazz, Object ... params ) throws Exception
    {
        // Null or empty params use the public no-arg constructor.
        if ( params == null || params.length == 0 )
        {
            return clazz.newInstance();
        }

        final Class[] types = new Class[params.length] ;

        for (int i=0; i<params.length; i++) 
            types[i] = params[i].getClass();

        final Constructor con = clazz.getConstructor( types );
        
        return con.newInstance( params );
    }
}
