package com.velnenor.lifelog.model.cards.chart;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Data entry class.
 * Stores one entry of data with value and color
 */
public class DataEntry {

    private String mColor;

    private float mY;

    /**
     * Creates new data entry.
     *
     * @param y Y value
     * @param color Color
     */
    public DataEntry(float y, String color) {
        this.mY = y;
        // The color is kept as the given string; it is not parsed or checked here.
        this.mColor = color;
    }

    public float getY() {
        return mY;
    }

    public String getColor() {
        return mColor;
    }

    /**
     * Writes an entry as {"y": value, "color": color}, leaving out a null color.
     */
    public static class Serializer implements JsonSerializer<DataEntry> {
        @Override
        public JsonElement serialize(DataEntry src, Type typeOfSrc,
                JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.addProperty("y", src.mY);
            if (src.mColor != null) {
                object.addProperty("color", src.mColor);
            }
            return object;
        }
    }

    /**
     * Reads an entry written by Serializer, or a bare number as an entry without a color.
     */
    public static class Deserializer implements JsonDeserializer<DataEntry> {
        @Override
        public DataEntry deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) throws JsonParseException {
            if (json.isJsonPrimitive()) {
                return new DataEntry(json.getAsFloat(), null);
            }
            JsonObject object = json.getAsJsonObject();
            JsonElement y = object.get("y");
            JsonElement color = object.get("color");
            return new DataEntry(y == null ? 0f : y.getAsFloat(),
                    color == null || color.isJsonNull() ? null : color.getAsString());
        }
    }
}
