// Adapts gson 2.8.9 com.google.gson.reflect.TypeToken under the shortened name com.b.a.c.a_2: b() gives the type argument of the anonymous subclass.
package com.b.a.c;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class a_2<T> {
    public Type b() {
        return TypeToken.get(((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]).getType();
    }
}
