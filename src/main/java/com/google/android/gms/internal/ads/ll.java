/*
 * toString turns the HashMap from b() into a Base64 string of its Java-serialized bytes, and the
 * static a reverses that; both use flag 0.
 */
package com.google.android.gms.internal.ads;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public abstract class ll {
    public abstract HashMap b();

    @Override
    public final String toString() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(b());
            objectOutputStream.close();
            return Base64.encodeToString(byteArrayOutputStream.toByteArray(), 0);
        } catch (IOException unused) {
            // An IOException, for instance from an entry that is not Serializable, yields null
            // instead of a string.
            return null;
        }
    }

    public static HashMap a(String string) {
        try {
            // Empty or null input, and any stream or class-loading failure, gives null.
            if (!TextUtils.isEmpty(string)) {
                return (HashMap) new ObjectInputStream(new ByteArrayInputStream(Base64.decode(string.getBytes(), 0))).readObject();
            }
        } catch (ClassNotFoundException | IOException unused) {
        }
        return null;
    }
}
