/*
 * Serializes the argument and result values of the protocols to a DataOutput and reads them back,
 * each as a wire class name followed by content in a form chosen by that class. writeObject picks
 * the wire class with wireClass, writes its name, then dispatches on it; readObject reads the
 * name, loads the class and takes the matching branch. The two branch chains must therefore agree
 * on every encoding. Arrays, collections, maps and pairs recurse, tagging every element with its
 * own class name. An instance also serves as a LindormObject wrapper: writeTo writes the held
 * value, and readFrom stores the decoded value and its class back into the instance.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A value of any type that the protocols carry, written as its class name followed by its
 * content: null, primitives and their wrappers, strings, arrays, enums, lists, sets, maps, pairs
 * and {@link LindormObject}s.
 */
public class LindormRawObject implements LindormObject {

    /**
     * Written in place of a class name for a null value; null is a Java literal and cannot be a
     * class name, so the marker never clashes with a real class.
     */
    private static final String NULL = "null";

    /**
     * writeObject uses this only in its error message, because the written class comes from the
     * value itself; after readFrom it holds the loaded class, or null for a null value.
     */
    private Class<?> declaredClass;

    private Object instance;

    /**
     * Empty holder for readFrom to fill; newInstance also needs this no-argument constructor when
     * the wire names this class.
     */
    public LindormRawObject() {
    }

    public LindormRawObject(Class<?> declaredClass, Object instance) {
        this.declaredClass = declaredClass;
        this.instance = instance;
    }

    public Object get() {
        return instance;
    }

    public Class<?> getDeclaredClass() {
        return declaredClass;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        writeObject(out, instance, declaredClass);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        readObject(in, this);
    }

    /**
     * Example: Integer 7 is written as the string java.lang.Integer followed by the four bytes of
     * the int; a List of "a" and null is written as java.util.List, vint 2, java.lang.String with
     * "a", then the null marker.
     */
    public static void writeObject(DataOutput out, Object instance, Class<?> declaredClass)
        throws IOException {
        if (instance == null) {
            WritableUtils.writeString(out, NULL);
            return;
        }
        Class<?> c = wireClass(instance);
        WritableUtils.writeString(out, c.getName());
        if (c == String.class) {
            WritableUtils.writeString(out, (String) instance);
        } else if (c == Boolean.class) {
            out.writeBoolean((Boolean) instance);
        } else if (c == Byte.class) {
            out.writeByte((Byte) instance);
        } else if (c == Short.class) {
            out.writeShort((Short) instance);
        } else if (c == Integer.class) {
            out.writeInt((Integer) instance);
        } else if (c == Long.class) {
            out.writeLong((Long) instance);
        } else if (c == Float.class) {
            out.writeFloat((Float) instance);
        } else if (c == Double.class) {
            out.writeDouble((Double) instance);
        } else if (c == Character.class) {
            out.writeChar((Character) instance);
        } else if (c == byte[].class) {
            // byte[] is tested before the general array branch so raw bytes go as one block rather
            // than as one tagged Byte per element.
            Bytes.writeByteArray(out, (byte[]) instance);
        } else if (c.isArray()) {
            // Other arrays write their length and then each element with its own class name, so an
            // int[] element goes as an Integer and a nested array recurses.
            int length = Array.getLength(instance);
            WritableUtils.writeVInt(out, length);
            for (int i = 0; i < length; i++) {
                writeObject(out, Array.get(instance, i), c.getComponentType());
            }
        } else if (c.isEnum()) {
            // Enums go by constant name, so reading needs a constant of the same name in the
            // loaded enum; the order of constants does not matter.
            WritableUtils.writeString(out, ((Enum<?>) instance).name());
        } else if (c == List.class || c == Set.class) {
            Collection<?> collection = (Collection<?>) instance;
            WritableUtils.writeVInt(out, collection.size());
            for (Object o : collection) {
                // Each element carries its own runtime class, so one collection may mix types; the
                // declared class passed here is used only in error messages.
                writeObject(out, o, o == null ? Object.class : o.getClass());
            }
        } else if (c == Map.class) {
            Map<?, ?> map = (Map<?, ?>) instance;
            WritableUtils.writeVInt(out, map.size());
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // Key before value, the same order readObject reads them back.
                writeObject(out, e.getKey(), Object.class);
                writeObject(out, e.getValue(), Object.class);
            }
        } else if (c == Pair.class) {
            Pair<?, ?> pair = (Pair<?, ?>) instance;
            writeObject(out, pair.getFirst(), Object.class);
            writeObject(out, pair.getSecond(), Object.class);
        } else if (instance instanceof LindormObject) {
            ((LindormObject) instance).writeTo(out);
        } else {
            // Any other class fails the whole write, and out may already hold the class name and
            // part of the value.
            throw new IOException("Can't write " + c.getName() + " declared as " + declaredClass);
        }
    }

    public static Object readObject(DataInput in) throws IOException {
        return readObject(in, null);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object readObject(DataInput in, LindormRawObject holder) throws IOException {
        String className = WritableUtils.readString(in);
        Object instance;
        Class<?> c = null;
        if (NULL.equals(className)) {
            instance = null;
        } else {
            // An unknown class name ends the read with IOException.
            c = loadClass(className);
            if (c == String.class) {
                instance = WritableUtils.readString(in);
            } else if (c == Boolean.class) {
                instance = in.readBoolean();
            } else if (c == Byte.class) {
                instance = in.readByte();
            } else if (c == Short.class) {
                instance = in.readShort();
            } else if (c == Integer.class) {
                instance = in.readInt();
            } else if (c == Long.class) {
                instance = in.readLong();
            } else if (c == Float.class) {
                instance = in.readFloat();
            } else if (c == Double.class) {
                instance = in.readDouble();
            } else if (c == Character.class) {
                instance = in.readChar();
            } else if (c == byte[].class) {
                instance = Bytes.readByteArray(in);
            } else if (c.isArray()) {
                int length = WritableUtils.readVInt(in);
                // The array is made with the loaded component type, so a primitive array comes
                // back primitive, with Array.set unboxing each element; an element of the wrong
                // type makes Array.set throw IllegalArgumentException, not IOException.
                instance = Array.newInstance(c.getComponentType(), length);
                for (int i = 0; i < length; i++) {
                    Array.set(instance, i, readObject(in));
                }
            } else if (c.isEnum()) {
                // Enum.valueOf throws IllegalArgumentException if the name is not a constant of
                // the loaded enum.
                instance = Enum.valueOf((Class<? extends Enum>) c, WritableUtils.readString(in));
            } else if (c == List.class || c == Set.class) {
                int size = WritableUtils.readVInt(in);
                // A List comes back as an ArrayList and a Set as a LinkedHashSet in written order,
                // whatever implementation was written.
                Collection<Object> collection = c == List.class ? new ArrayList<Object>(size)
                    : new LinkedHashSet<Object>();
                for (int i = 0; i < size; i++) {
                    collection.add(readObject(in));
                }
                instance = collection;
            } else if (c == Map.class) {
                int size = WritableUtils.readVInt(in);
                // LinkedHashMap keeps the written order; if a key repeats, the later value wins.
                Map<Object, Object> map = new LinkedHashMap<Object, Object>();
                for (int i = 0; i < size; i++) {
                    // The key is read on its own before the value because the stream holds it
                    // first.
                    Object key = readObject(in);
                    map.put(key, readObject(in));
                }
                instance = map;
            } else if (c == Pair.class) {
                Object first = readObject(in);
                instance = new Pair<Object, Object>(first, readObject(in));
            } else if (LindormObject.class.isAssignableFrom(c)) {
                // A LindormObject is created through its no-argument constructor and then fills
                // itself, so every such class needs one.
                LindormObject object = newInstance(c);
                object.readFrom(in);
                instance = object;
            } else {
                throw new IOException("Can't read " + className);
            }
        }
        if (holder != null) {
            holder.declaredClass = c;
            holder.instance = instance;
        }
        return instance;
    }

    /**
     * The class under which a value goes on the wire: collections and maps by their interface, so
     * that any implementation can be read back, and enum constants with bodies by their enum.
     */
    private static Class<?> wireClass(Object instance) {
        if (instance instanceof List) {
            return List.class;
        } else if (instance instanceof Set) {
            return Set.class;
        } else if (instance instanceof Map) {
            return Map.class;
        } else if (instance instanceof Enum) {
            // Returning the enum itself rather than a constant's body class keeps c.isEnum() true
            // in writeObject and lets Enum.valueOf find the constant when reading.
            return ((Enum<?>) instance).getDeclaringClass();
        } else if (instance instanceof Pair) {
            return Pair.class;
        }
        return instance.getClass();
    }

    private static Class<?> loadClass(String className) throws IOException {
        try {
            // initialize is true, so the class's static initializers run when it is first loaded
            // here.
            return Class.forName(className, true, LindormRawObject.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IOException("Couldn't find class: " + className, e);
        }
    }

    private static LindormObject newInstance(Class<?> c) throws IOException {
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            // setAccessible lets a private no-argument constructor be used as well.
            constructor.setAccessible(true);
            return (LindormObject) constructor.newInstance();
        } catch (Exception e) {
            throw new IOException("Couldn't create an instance of " + c.getName(), e);
        }
    }
}
