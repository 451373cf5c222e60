package com.velnenor.lifelog.model.cards;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.model.cards.chart.Background;
import com.velnenor.lifelog.model.cards.chart.DataEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A class used to store data from JSON so that the Card Handler can understand how to draw
 * components of summary UI card.
 */
public class Component {

    /**
     * Defines the current version.
     */
    public static final int VERSION = 2;

    /**
     * The maximum density that we want in the URI links.
     */
    public static final int URI_PARAMETER_DENSITY_MAXIMUM = 3;

    /**
     * The tag for the width in the url.
     */
    public static final String URI_PARAMETER_WIDTH = "width";

    /**
     * The tag for the height in the url.
     */
    public static final String URI_PARAMETER_HEIGHT = "height";

    /**
     * The tag for the density in the url.
     */
    public static final String URI_PARAMETER_DENSITY = "density";

    /**
     * Selects the subclass in parseJsonArrayToComponents. It must equal one of the subclass TYPE
     * constants.
     */
    @SerializedName("type")
    private String mType;

    @SerializedName("id")
    private String mId;

    @SerializedName("background")
    private Background mBackground;

    /**
     * Get the type, which explains which class that is used for drawing the component.
     *
     * @return the type. See the TYPE constants of the {@link Component} subclasses
     */
    public String getType() {
        return mType;
    }

    /**
     * Get the ID -- which should be unique for each component
     *
     * @return the id
     */
    public String getId() {
        return mId;
    }

    /**
     * Get the color that will be used as a background, parsed from the background definition
     * using {@link android.graphics.Color#parseColor(String)}.
     *
     * @return the color value, or null if missing or invalid
     */
    public Integer getBackgroundColor() {
        // A missing background gives null, the same as an invalid color.
        return getColor(mBackground != null ? mBackground.getColor() : null);
    }

    public Background getBackground() {
        return mBackground;
    }

    /**
     * Set the ID -- which should be unique for each component.
     * @param id the id
     */
    public void setId(String id) {
        this.mId = id;
    }

    /**
     * Null or empty input returns null, not "[]". Elements are written with their runtime class's
     * fields, so parseComponents can rebuild the subclasses from "type".
     */
    public static String getAsString(Component[] items) {
        if (items != null && items.length > 0) {
            final Gson gson = new GsonBuilder().create();
            return gson.toJson(items);
        }
        return null;
    }

    /**
     * Creates an array containing the fields data as one of the supported components.
     *
     * @param jsonData the string that have been created by getAsString() with the same array to
     *                 unserialize into the components array
     * @return the array containing the components on the same order saved
     */
    public static Component[] parseComponents(String jsonData) {
        // Null or empty input returns null. Otherwise the result keeps input order but may be
        // shorter, because unsupported types are dropped.
        Component[] components = null;
        if (!TextUtils.isEmpty(jsonData)) {
            JsonParser parser = new JsonParser();
            // Throws if the text is not valid JSON or its top level is not an array.
            JsonArray resultJsonComponentArray = parser.parse(jsonData).getAsJsonArray();
            List<Component> resultComponentList = parseJsonArrayToComponents(
                    resultJsonComponentArray);
            components = resultComponentList.toArray(new Component[resultComponentList.size()]);
        }
        return components;
    }

    /**
     * Method used internally to create the components from a {@link JsonArray}, to avoid creating
     * complex structures of deserializers.
     *
     * @param componentArray the {@link JsonArray} containing the components
     * @return a list with all the components inside
     */
    public static List<Component> parseJsonArrayToComponents(JsonArray componentArray) {
        String type;
        // The DataEntry adapters must be registered before create(). One Gson instance is built
        // here and reused for every element.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(DataEntry.class, new DataEntry.Serializer());
        gsonBuilder.registerTypeAdapter(DataEntry.class, new DataEntry.Deserializer());
        Gson gson = gsonBuilder.create();
        List<Component> components = new ArrayList<>();
        Component component;
        for (JsonElement json : componentArray) {
            // The first pass reads only base fields to learn "type". The element is then parsed
            // again as the matching subclass.
            component = gson.fromJson(json, Component.class);
            type = component != null ? component.getType() : null;
            if (type == null) {
                // Ignore elements without a type
                continue;
            }
            // Case labels are the TYPE constants. Renaming one stops matching stored or received
            // JSON of that type.
            switch (type) {
                case TextComponent.TYPE:
                    components.add(gson.fromJson(json, TextComponent.class));
                    break;
                case ImageComponent.TYPE:
                    components.add(gson.fromJson(json, ImageComponent.class));
                    break;
                case ImageTextComponent.TYPE:
                    components.add(gson.fromJson(json, ImageTextComponent.class));
                    break;
                case ImageGridComponent.TYPE:
                    components.add(gson.fromJson(json, ImageGridComponent.class));
                    break;
                case ChartComponent.TYPE:
                    components.add(gson.fromJson(json, ChartComponent.class));
                    break;
                case ActionComponent.TYPE:
                    components.add(gson.fromJson(json, ActionComponent.class));
                    break;
                case DividerComponent.TYPE:
                    components.add(gson.fromJson(json, DividerComponent.class));
                    break;
                // Unknown types are skipped silently, and later elements are still parsed.
                default:
                // Ignore non supported components
            }
        }
        return components;
    }

    /**
     * Obtains the color for a specified color code.
     *
     * @param color the color code
     * @return the color
     */
    protected static Integer getColor(String color) {
        // Returns null for null, empty or unparsable codes. For example, "#FF0000" gives the
        // opaque red int 0xFFFF0000.
        Integer colorValue = null;
        if (!TextUtils.isEmpty(color)) {
            try {
                colorValue = Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                //catch invalid color argument,
                //so if color could not be parsed it will be returned as null
            }
        }
        return colorValue;
    }

    /**
     * Checks if the component is considered valid. If this method returns false, then this
     * component is ignored.
     * Subclasses of {@link Component} should overwrite this method
     * to include their specific validation.
     * The default implementation returns always true.
     *
     * @return true if component detects that it is valid, else false
     */
    public boolean isValid() {
        return true;
    }

}
