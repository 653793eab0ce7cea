package com.gallenia.soss.client.query;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Describes an indexed property of an item, so that it can be used in the construction of a <code>Filter</code>
 * for Query purposes.  If a property is not annotated, then an exception will be thrown if an attempt is made 
 * to incorporate a <code>PropertyDescriptor</code> describing that property in a filter.  The <code>PropertyDescriptor</code>
 * will then be embedded in a comparison filter such as <code>EqualsFilter</code>.
 * eg.
 * <pre>
 *     PropertyDescriptor propertyDescriptor1 = new PropertyDescriptor(SomeGridItem.class.getDeclaredMethod("getProp1"));
 *     PropertyDescriptor propertyDescriptor2 = new PropertyDescriptor(SomeGridItem.class.getDeclaredMethod("getProp2"));
 *     //filter will evaluate to true for objects with the same value for their properties "Prop1" and "Prop2"
 *     EqualsFilter evens = new EqualsFilter(propertyDescriptor1, propertyDescriptor2);
 * </pre>
 * 
 */
public class PropertyDescriptor {
    /**
     * This name is what filters refer to. The Method constructor stores the getter name unchanged,
     * such as "getProp1".
     */
    private final String propertyName;

    /**
     * Performs no annotation check, unlike the Method constructor.
     */
    public PropertyDescriptor(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * Describes an indexed property
     * @param method the property in question. This should be the getter method that is annotated with
     *               the <code>@NamedCacheIndex</code> annotation.
     * @throws ClassStructureParsingException thrown if the method does not have the <code>@NamedCacheIndex</code> annotation
     */
    public PropertyDescriptor(Method method) throws ClassStructureParsingException {
        // A non-null index value from IndexPropertyManager is the test for the annotation.
        if(IndexPropertyManager.getIndexValue(method)!=null) {
            propertyName = method.getName();
        } else {
            throw new ClassStructureParsingException("Method is not annotated", method);
        }
    }

    /**
     * Creates one descriptor per indexed property name. equals and hashCode are not overridden, so
     * the set compares descriptors by identity.
     */
    public static Set<PropertyDescriptor> getPropertyDescriptors(Class clazz) throws ClassStructureParsingException {
        Set<PropertyDescriptor> set = new HashSet<PropertyDescriptor>();

        for(String prop : IndexPropertyManager.getInstance(clazz).getIndexedProperties()) {
            set.add(new PropertyDescriptor(prop));
        }
        return set;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String toString() {
        return propertyName;
    }
}
