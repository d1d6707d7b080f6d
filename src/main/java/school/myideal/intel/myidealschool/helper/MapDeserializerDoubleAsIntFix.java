/*
 * Walks the JSON tree itself instead of using Gson's default reading of untyped maps: read
 * recurses into arrays and objects and converts each primitive on its own, and deserialize casts
 * the top-level result to a map. The values that come out are plain Java ones: lists, maps,
 * Boolean, String, Integer, Long, Double or null.
 */
package school.myideal.intel.myidealschool.helper;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON object into a map as Gson would, except that whole numbers come out as Integer
 * (Long when too big for an int) instead of Double, in nested objects and arrays too.
 */
public class MapDeserializerDoubleAsIntFix implements JsonDeserializer<Map<String, Object>> {

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return (Map<String, Object>) read(json);
    }

    public Object read(JsonElement in) {
        if (in.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement element : in.getAsJsonArray()) {
                list.add(read(element));
            }
            return list;
        }
        if (in.isJsonObject()) {
            // LinkedTreeMap keeps keys in the JSON's order, as Gson's own maps do.
            Map<String, Object> map = new LinkedTreeMap<>();
            for (Map.Entry<String, JsonElement> entry : in.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), read(entry.getValue()));
            }
            return map;
        }
        if (in.isJsonPrimitive()) {
            JsonPrimitive primitive = in.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isString()) {
                return primitive.getAsString();
            }
            double value = primitive.getAsDouble();
            // A fractional value stays Double: 2.5 returns Double 2.5, while 3.0 passes on;
            // infinite values also stay Double, since they have no long form.
            if (Math.rint(value) != value || Double.isInfinite(value)) {
                return value;
            }
            long whole = primitive.getAsLong();
            // The int cast keeps the value only when it fits: 3 becomes Integer 3, while
            // 3000000000 stays Long because (int) gives a different number.
            if (whole == (int) whole) {
                return (int) whole;
            }
            return whole;
        }
        // JsonNull lands here and becomes null.
        return null;
    }
}
