/*
 * Scans a class hierarchy for annotated getter methods and turns an instance into a slot-numbered
 * collection of index values. getInstance caches one manager per class. The constructor walks the
 * hierarchy from the most base class down and resolves each class's indexed methods: its own,
 * implementations of annotated interface methods, and implementations of annotated abstract
 * methods left pending by base classes. It registers a type-signature slot per processed class and
 * one slot per method in propertyMap, feeding hash candidates as it goes. getIndexedProperties
 * later invokes those methods on an entity and stores the results by slot.
 */
package com.gallenia.soss.client.query;

import com.gallenia.soss.client.HashIndexPriority;
import com.gallenia.soss.client.SossIndexAttribute;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * <p>Bean manager class to extract index properties from the class T.</p>
 * <p>It navigates through the base classes accumulating all indexed properties,
 * works with interfaces and takes class and property hash priority attributes into account.</p>
 */
public class IndexPropertyManager {

    /**
     * Guards the static per-class cache, since a plain HashMap is not synchronized.
     */
    private static final Object _lock = new Object();
    private static Map<Class, IndexPropertyManager> _instances = new HashMap<>();
    private static final Class<SossIndexAttribute> _annotationClass = SossIndexAttribute.class;
    private HashIndexCandidateList hashIndexCandidateList = new HashIndexCandidateList();
    /**
     * Keys are Class objects for type-signature slots and String names for indexed methods;
     * getIndexedProperties tells them apart by type.
     */
    IndexedPropertyMap propertyMap = new IndexedPropertyMap();

    /*
     * Index properties are scanned from the most-base class/interface to the most derived class.
     * This propertyMap value is a type signature that contains methods and properties for the most derived class
     */
    TypeSignature _typeSignature;

    /*
     * Slot number in propertyMap for the type signature value
     */
    int _typeSignatureSlot;

    Class _classT;
    /**
     * While false, getIndexedProperties returns null; array classes leave it false.
     */
    boolean hasIndexValues = false;

    IndexPropertyManager(Class classT) throws ClassStructureParsingException {
        _classT = classT;
        boolean annotatedClassFound = false;

        // array classes do not have the properties
        if (classT.isArray())
            return;

        if (Modifier.isAbstract(classT.getModifiers()) || classT.isInterface()) {
            throw new ClassStructureParsingException("A class is abstract or is an interface", classT);
        }

        TypeSignature typeSignature = new TypeSignature();
        // Priority is inherited downward. A class-level annotation replaces it, and an unannotated
        // class keeps the priority of its nearest annotated base.
        HashIndexPriority priority = HashIndexPriority.NotHashable;

        // Visits classes from Object down to classT. The method lookup runs for every class, even
        // before any annotation is found, so abstract methods annotated early stay pending for the
        // subclasses that implement them.
        for (Class c : getBaseTypes()) {
            SortedMap<Method, SossIndexAttribute> sortedIndexProperties = getFilteredAndSortedIndexProperties(c);

            // Once one class is annotated, every more derived class is processed too.
            if (sortedIndexProperties.size() > 0 || isClassIndexed(c))
                annotatedClassFound = true;
            if (annotatedClassFound) {

                HashIndexPriority p = getPriority(c);
                if (p != null)
                    priority = p;

                // _typeSignatureSlot is overwritten for each processed class, so it ends as
                // classT's signature slot.
                typeSignature.add(c, priority);
                _typeSignatureSlot = propertyMap.add(c);
                hashIndexCandidateList.add(c, priority, _typeSignatureSlot);

                for (Map.Entry<Method, SossIndexAttribute> methodEntry : sortedIndexProperties.entrySet()) {

                    // An unmapped return type aborts construction, so nothing is cached for the
                    // class.
                    ValueType returnType = ValueType.getValueType(methodEntry.getKey().getReturnType());
                    if (returnType == null) {
                        throw new ClassStructureParsingException("Illegal return type for index value method ReturnType=" + methodEntry.getKey().getReturnType().getName() + ";", methodEntry.getKey());
                    }

                    // The method's own annotation value decides its hash priority. A NotHashable
                    // method still gets a slot but is not a hash candidate.
                    HashIndexPriority methodPriority = methodEntry.getValue().value();
                    typeSignature.add(methodEntry.getKey(), methodPriority);

                    int slot = propertyMap.add(methodEntry.getKey(), returnType);
                    hashIndexCandidateList.add(c, methodPriority, slot);
                }

                // Registers the signature accumulated so far, covering this class and every
                // processed base, under this class.
                updateTypeSignature(c, typeSignature);
                hasIndexValues = true;
            }
        }

        // _typeSignature stays null when no class in the hierarchy is annotated.
        if (annotatedClassFound)
            _typeSignature = typeSignature;
    }


    /**
     * If the constructor throws, nothing is cached and the next call tries again.
     */
    public static IndexPropertyManager getInstance(Class t) throws ClassStructureParsingException {
        synchronized (_lock) {
            IndexPropertyManager instance = _instances.get(t);
            if (instance == null) {
                instance = new IndexPropertyManager(t);
                _instances.put(t, instance);
            }
            return instance;
        }
    }


    public TypedIndexCollection getIndexedProperties(Object entity) {
        if (!hasIndexValues)
            return null;
        if (!_classT.isInstance(entity)) {
            throw new IllegalArgumentException("Cannot get index properties for that instance");
        }

        TypedIndexCollection properties = new TypedIndexCollection();
        // Takes up to eight hash slots, padded with -1 when fewer candidates exist.
        properties.setHashIndexes(getHashedProperties(8));

        for (Object o : propertyMap.getKeys()) {
            if (o instanceof String) {
                Method m = propertyMap.getMethod((String) o);
                Object result;
                // Any failure of the reflective call, including one thrown by the getter, is
                // wrapped in the unchecked PropertyInvocationException.
                try {
                    result = m.invoke(entity);
                } catch (Exception e) {
                    throw new PropertyInvocationException("Can't get property " + o, e);
                }
                ValueType returnType = propertyMap.getReturnType((String) o);
                int index = propertyMap.indexOf((String) o);

                TypedIndexValue tiv = new TypedIndexValue(returnType, result);
                properties.add(index, tiv);
                // The same value object is also stored at every hidden index registered for the
                // name.
                List<Integer> hiddenIndexes = propertyMap.hiddenIndexes((String) o);
                if (hiddenIndexes != null) {
                    for (int i : hiddenIndexes) {
                        properties.add(i, tiv);
                    }
                }
            }

            if (o instanceof Class) {
                properties.add(propertyMap.indexOf((Class) o), propertyMap.getTypeSignature((Class) o));
            }
        }
        return properties;
    }

    public int[] getHashedProperties(int numberOfHashedProperties) {
        return hashIndexCandidateList.getHashedIndexes(numberOfHashedProperties);
    }

    public ValueType getValueType(String name) {
        return propertyMap.getReturnType(name);
    }

    public int getSlotNumber(String name) {
        return propertyMap.indexOf(name);
    }

    private void updateTypeSignature(Class type, TypeSignature typeSignature) {
        TypedIndexValue signature = new TypedIndexValue(ValueType.TYPESIGNATURE, new TypeSignature(typeSignature));
        propertyMap.addTypeSignature(type, signature);
    }

    /**
     * Annotated methods still waiting for an implementation, matched later by name only. Field
     * initializers run before the constructor body, so this map is ready for the hierarchy walk.
     */
    Map<Method, SossIndexAttribute> annotatedAbstractMethodsInTheSuperclasses = new HashMap<>();

    /*
     * Gets the index methods of the class, sorted by name
     */
    private SortedMap<Method, SossIndexAttribute> getFilteredAndSortedIndexProperties(Class t) throws ClassStructureParsingException {
        // Ordered by method name under the US collator. Two names that compare equal share one
        // entry.
        SortedMap<Method, SossIndexAttribute> indexMethods = new TreeMap<>(new Comparator<Method>() {
            public int compare(Method a, Method b) {
                return Collator.getInstance(Locale.US).compare(a.getName(), b.getName());
            }
        });

        // get methods [from interfaces and abstract methods from the previous super classes] with necessary implementations
        Map<Method, SossIndexAttribute> methodsAnnotatedOnInterfaces = getMethodsAnnotatedOnInterfaces(t);
        Map<Method, SossIndexAttribute> annotatedAbstractMethods = getAnnotatedAbstractMethods(t);
        Map<Method, SossIndexAttribute> annotatedMethods = getAnnotatedMethods(t);
        Method methods[] = t.getMethods();
        // An interface method is matched by a public method of t, declared or inherited, with the
        // same name, no parameters and a body. A match takes the interface's annotation and leaves
        // the pending map.
        for (Iterator<Map.Entry<Method, SossIndexAttribute>> methodOnInterfaceIt = methodsAnnotatedOnInterfaces.entrySet().iterator(); methodOnInterfaceIt.hasNext(); ) {
            Map.Entry<Method, SossIndexAttribute> methodOnInterface = methodOnInterfaceIt.next();
            for (Method classMethod : methods) {
                if (classMethod.getName().equals(methodOnInterface.getKey().getName()) && !Modifier.isAbstract(classMethod.getModifiers()) && classMethod.getParameterTypes().length == 0) {
                    indexMethods.put(classMethod, methodOnInterface.getValue());
                    methodOnInterfaceIt.remove();
                    break;
                }
            }
        }

        // Superclass abstract methods match only methods declared on t, by name. A matched entry
        // is removed, so no further subclass resolves it again.
        methods = t.getDeclaredMethods();
        for (Iterator<Map.Entry<Method, SossIndexAttribute>> annotatedAbstractMethodInTheSuperclassIt = annotatedAbstractMethodsInTheSuperclasses.entrySet().iterator(); annotatedAbstractMethodInTheSuperclassIt.hasNext(); ) {
            Map.Entry<Method, SossIndexAttribute> annotatedAbstractMethodInTheSuperclass = annotatedAbstractMethodInTheSuperclassIt.next();
            for (Method classMethod : methods) {
                if (classMethod.getName().equals(annotatedAbstractMethodInTheSuperclass.getKey().getName())) {
                    indexMethods.put(classMethod, annotatedAbstractMethodInTheSuperclass.getValue());
                    annotatedAbstractMethodInTheSuperclassIt.remove();
                    break;
                }
            }
        }
        // Unmatched interface methods and t's own abstract ones wait for a more derived class. t's
        // concrete annotated methods are added last and replace the annotation of an equal-named
        // entry.
        annotatedAbstractMethodsInTheSuperclasses.putAll(methodsAnnotatedOnInterfaces);
        annotatedAbstractMethodsInTheSuperclasses.putAll(annotatedAbstractMethods);

        // add our methods
        indexMethods.putAll(annotatedMethods);

        return indexMethods;
    }

    /**
     * Returns null when the method is not annotated. An annotated method must be public,
     * non-static and parameterless, and its declaring class must be public; otherwise it throws.
     */
    public static SossIndexAttribute getIndexValue(final Method m) throws ClassStructureParsingException {

        SossIndexAttribute annotation = m.getAnnotation(_annotationClass);
        if (annotation == null) {
            return null;
        }

        if (m.getParameterTypes().length != 0) {
            throw new ClassStructureParsingException("The index value method can not have parameters", m);
        }
        int mod = m.getModifiers();
        if (!Modifier.isPublic(mod)) {
            throw new ClassStructureParsingException("The index value method must be public", m);
        }
        if (Modifier.isStatic(mod)) {
            throw new ClassStructureParsingException("The index can not be static", m);
        }

        if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
            throw new ClassStructureParsingException("The class with indexed values must be public", m);
        }

        return annotation;
    }

    /**
     * An annotated class must be public and concrete, otherwise this throws rather than returning
     * false.
     */
    public static boolean isClassIndexed(final Class clazz) throws ClassStructureParsingException {
        if (clazz.getAnnotation(_annotationClass) == null) {
            return false;
        }

        int mod = clazz.getModifiers();
        if (!Modifier.isPublic(mod)) {
            throw new ClassStructureParsingException("The annotated class must be public", clazz);
        }
        if (Modifier.isAbstract(mod)) {
            throw new ClassStructureParsingException("The annotated class can!t be abstract", clazz);
        }

        return true;
    }


    /**
     * Returning null lets the constructor keep the inherited priority.
     */
    private HashIndexPriority getPriority(final Class c) {
        Annotation annotation = c.getAnnotation(_annotationClass);
        if (annotation == null) {
            return null;
        }

        if (_annotationClass.isInstance(annotation)) {
            return (_annotationClass.cast(c.getAnnotation(_annotationClass))).value();
        }
        return HashIndexPriority.NotHashable;
    }

    /*
     * Gets all annotated methods declared on the interfaces of the class,
     * recursively including the super-interfaces.
     */
    private Map<Method, SossIndexAttribute> getMethodsAnnotatedOnInterfaces(Class c) throws ClassStructureParsingException {
        Map<Method, SossIndexAttribute> l = new HashMap<>();
        // Only an interface contributes its own declared methods. For a class, the search covers
        // the interfaces it lists directly and, through recursion, their super-interfaces.
        if (c.isInterface())
            for (Method m : c.getDeclaredMethods()) {
                SossIndexAttribute annotation = getIndexValue(m);
                if (annotation != null) {                    
                    l.put(m,annotation);                    
                }
            }

        for (Class superInt : c.getInterfaces()) {
            l.putAll(getMethodsAnnotatedOnInterfaces(superInt));
        }

        return l;
    }


    /**
     * Gets annotated abstract methods.
     *
     * @param c the class to get methods from
     * @return list of abstract annotated methods
     */
    private Map<Method, SossIndexAttribute> getAnnotatedAbstractMethods(Class c) throws ClassStructureParsingException {
        Map<Method, SossIndexAttribute> annotated = new HashMap<>();

        for (Method m : c.getDeclaredMethods()) {
            SossIndexAttribute value = getIndexValue(m);
            // Because getIndexValue checks every annotated method, an annotated non-public
            // abstract method throws here.
            if (value != null && Modifier.isAbstract(m.getModifiers()))
                annotated.put(m, value);
        }

        return annotated;
    }

    /**
     * Gets annotated non-abstract methods. The method must be public.
     *
     * @param c the class to get methods from
     * @return list of public non-abstract annotated methods
     */
    private Map<Method, SossIndexAttribute> getAnnotatedMethods(final Class c) throws ClassStructureParsingException {
        Map<Method, SossIndexAttribute> annotated = new HashMap<>();

        for (Method m : c.getDeclaredMethods()) {
            int modifiers = m.getModifiers();
            SossIndexAttribute annotation = getIndexValue(m);
            if (annotation != null && (Modifier.isPublic(modifiers)) && !Modifier.isAbstract(modifiers)) {
                annotated.put(m, annotation);
            }
        }

        return annotated;
    }


    /**
     * Follows getSuperclass from classT, then reverses the list so it starts with the most base
     * class. Interfaces are not part of this list.
     */
    private List<Class> getBaseTypes() {
        List<Class> inheritenceHierarchy = new LinkedList<>();
        Class t = getClassT();
        while (t != null) {
            inheritenceHierarchy.add(t);
            t = t.getSuperclass();
        }
        Collections.reverse(inheritenceHierarchy);
        return inheritenceHierarchy;
    }

    private Class getClassT() {
        return _classT;
    }


    public TypeSignature getTypeSignature() {
        return _typeSignature;
    }

    public int getTypeSignatureSlot() {
        return _typeSignatureSlot;
    }

    public boolean isAnnotated() {
        return hasIndexValues;
    }

    /**
     * Returns only the names of indexed methods, skipping the Class keys used for type signatures.
     */
    public Set<String> getIndexedProperties() {
        Set<String> props = new HashSet<>();
        for (Object prop : propertyMap._map.keySet()) {
            if (prop instanceof String)
                props.add((String) prop);
        }
        return props;
    }
}
