/*
 * Maps indexed getter methods, keyed by method name, and indexed classes, keyed by Class object,
 * to sequential index numbers drawn from one shared counter, so method and class indexes
 * interleave in a single numbering. Lookups by name go through getIndexedProperty, which also
 * tries the getter and bare property spellings of a name. When a method name is added again, the
 * new entry replaces the old one and carries the earlier indexes as hidden indexes.
 */
package com.gallenia.soss.client.query;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

class IndexedPropertyMap {
    /**
     * Keys are either String method names or Class objects; the two kinds never collide because a
     * String never equals a Class.
     */
    Map<Object,IndexedProperty> _map = new HashMap<Object,IndexedProperty>(8);

    /**
     * Next index to hand out; each add returns the current value and then increments it, whether
     * or not the key was already present.
     */
    public int index = 0;

    public int getSize() {
        return _map.size();
    }

    /**
     * @return All of the indexed properties.
     */
    Set<Object> getKeys() {
        return _map.keySet();
    }


    public int add(Method property, ValueType type) throws ClassStructureParsingException {
        IndexedProperty ip = new IndexedProperty(property, index, type);
        // The lookup also matches mangled spellings, so an entry for "age" is found when adding
        // "getAge"; a hit stored under a different name is rejected below.
        IndexedProperty existingIp = getIndexedProperty(property.getName());

        if (existingIp != null) {
            if(!existingIp.getMethod().getName().equals(property.getName())) {
                throw new ClassStructureParsingException("Both " + existingIp.getMethod() + " and " + property + " can't present in the class hierarchy",
                        property.getDeclaringClass());
            }
            // Example: adding getAge at index 0 and again at index 1 gives the new entry hidden
            // indexes [0]; a third add at index 2 gives [0, 1]. Every entry in that chain shares
            // the one list object.
            ip.setHiddenIndexes(existingIp.getIndexAndHiddenIndexes());
        }

        _map.put(property.getName(), ip);
        return index++;
    }

    public int add(Class type) {
        IndexedProperty ipi = new IndexedProperty(type, index);
        _map.put(type, ipi);
        return index++;
    }

    public void addTypeSignature(Class type, TypedIndexValue signature)
    {
        // Requires add(type) first: an unknown type leaves ipi null and throws
        // NullPointerException, and a second signature for the same type throws
        // IllegalArgumentException.
        IndexedProperty ipi = _map.get(type);
        ipi.setTypeSignature(signature);
    }

    int indexOf(String propertyName) {

        IndexedProperty ipi = getIndexedProperty(propertyName);
        if (ipi != null)
            return ipi._index;

        // Missing names give -2, distinct from the -1 that indexOf(Class) returns.
        return -2;
    }

    List<Integer> hiddenIndexes(String propertyName) {
        IndexedProperty ipi = getIndexedProperty(propertyName);
        if (ipi != null)
            return ipi._hiddenIndexes;

        return null;
    }

    int indexOf(Class type) {
        IndexedProperty ipi = _map.get(type);
        if (ipi != null)
            return ipi._index;

        return -1;
    }

    ValueType getReturnType(String propertyName) {
        IndexedProperty ipi = getIndexedProperty(propertyName);
        if (ipi != null)
            return ipi.getValueType();

        return null;
    }

    Method getMethod(String propertyName) {
        IndexedProperty ipi = getIndexedProperty(propertyName);
        if (ipi != null)
            return ipi.getMethod();

        return null;
    }


    TypedIndexValue getTypeSignature(Class type)
    {
        IndexedProperty ipi = _map.get(type);
        if (ipi != null)
            return ipi.getTypeSignature();

        return null;
    }

    /**
     * Goes through multiple "name-mangling" conventions to find an IndexedProperty, if possible.
     * 1. look for it as-is
     * 2. replace "property" with "getProperty"
     * 3. strip out "get" from "getProperty"
     */
    public IndexedProperty getIndexedProperty(String propertyName) {
        IndexedProperty ip = _map.get(propertyName);
        // Example: "age" misses as-is, then "getAge" is tried.
        if(ip == null) {
            ip = _map.get("get" + Character.toUpperCase(propertyName.charAt(0)) + (propertyName.length() > 1 ? propertyName.substring(1): ""));
        }
        // Example: "getAge" misses as-is and as "getGetAge", then "age" is tried; the length check
        // stops a bare "get" from reaching charAt(3).
        if (ip == null && propertyName.startsWith("get") && propertyName.length() > 3) {
            ip = _map.get(Character.toLowerCase(propertyName.charAt(3)) + (propertyName.length() > 4 ? propertyName.substring(4) : ""));
        }
        return ip;
    }




    private class IndexedProperty {
        Method _propInfo = null;
        ValueType _valueType;
        Class _type = null;
        int _index;
        /**
         * Stays null for a name added only once, so hiddenIndexes returns null in that case.
         */
        List<Integer> _hiddenIndexes;
        boolean _isHashed;

        private TypedIndexValue _typeSignature = null;

        public IndexedProperty(Method propInfo, int index, ValueType valueType) {
            _propInfo = propInfo;
            _valueType = valueType;
            _index = index;
        }

        public IndexedProperty(Class type, int index) {
            _type = type;
            _index = index;
        }

        public ValueType getValueType() {
            return _valueType;
        }

        public Method getMethod() {
            return _propInfo;
        }


        public TypedIndexValue getTypeSignature()
        {
            return _typeSignature;
        }

        public void setTypeSignature(TypedIndexValue value)
        {
            if (_typeSignature == null)
                _typeSignature = value;
            else throw new IllegalArgumentException("Attempted to replace TypeSignature for existing Type");
        }

        /**
         * Appends this entry's own index to its hidden list, creating the list on first use, and
         * returns that same list for the replacing entry to share.
         */
        List<Integer> getIndexAndHiddenIndexes(){
            if(_hiddenIndexes ==null){
                _hiddenIndexes = new Vector<Integer>();
            }
            _hiddenIndexes.add(_index);
            return _hiddenIndexes;
        }

        void setHiddenIndexes(List<Integer> hiddenIndexes){
            _hiddenIndexes=hiddenIndexes;
        }
    }
}
