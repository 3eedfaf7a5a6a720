/*
 * Gson deserializer for model fields whose JSON may be either a full object or a bare id. For a
 * bare id it creates an empty instance with the no-argument constructor and, by reflection, sets
 * "id" and sets "populated" to false. For an object it parses with a fresh Gson that has every
 * adapter from ServicesManager except the one for this type, then sets "populated" to true. Any
 * type handled here must declare both fields itself and have a no-argument constructor; otherwise
 * parsing fails with a JsonParseException.
 */
package com.ixvetro.lipp.core.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

public class CloudPopulatableTypeAdapter<T> implements JsonDeserializer<T> {

    public CloudPopulatableTypeAdapter() {

    }

    @SuppressWarnings("unchecked")
    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        T resultObject;

        if (!json.isJsonObject()) {
            try {
                //received an object id instead of the object data. Instantiate object manually with just the id

                Class<T> type;

                if (typeOfT instanceof ParameterizedType) {
                    ParameterizedType parameterizedType = (ParameterizedType) typeOfT;

                    // For a generic type such as Foo<Bar>, the raw class Foo is instantiated.
                    type = (Class<T>) parameterizedType.getRawType();
                } else {
                    type = (Class<T>) typeOfT;
                }

                resultObject = type.newInstance();

                // getDeclaredField finds only fields declared on this exact class, so an inherited
                // "id" ends in the JsonParseException below.
                Field idField = type.getDeclaredField("id");
                idField.setAccessible(true);
                // A primitive id is stored as text, so a JSON number 42 becomes the string "42".
                idField.set(resultObject, json.getAsString());

                Field populatedField = type.getDeclaredField("populated");
                populatedField.setAccessible(true);
                populatedField.set(resultObject, false);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new JsonParseException("Cannot instantiate type " + typeOfT.toString() + " and set its id and populated field");
            }
        } else {
            // A new Gson is built for every object, so adapters added to ServicesManager later are
            // picked up.
            GsonBuilder gsonBuilder = new GsonBuilder();

            HashMap<Type, Object> typeAdapters = ServicesManager.getTypeAdapters();

            for (Type type : typeAdapters.keySet()) {
                // Leaving out the adapter for this type stops Gson from calling this deserializer
                // again on the same JSON without end; nested fields of other types still use their
                // adapters.
                if (!type.equals(typeOfT)) {
                    gsonBuilder.registerTypeAdapter(type, typeAdapters.get(type));
                }
            }

            Gson gson = gsonBuilder.create();

            resultObject = gson.fromJson(json, typeOfT);

            try {
                // Here the runtime class is searched, so for a subclass "populated" must be
                // declared on that subclass itself.
                Field populatedField = resultObject.getClass().getDeclaredField("populated");
                populatedField.setAccessible(true);
                populatedField.set(resultObject, true);
            } catch (Exception exception) {
                exception.printStackTrace();
                throw new JsonParseException("Cannot instantiate type " + typeOfT.toString() + " and set its id and populated field");
            }
        }

        return resultObject;
    }
}
