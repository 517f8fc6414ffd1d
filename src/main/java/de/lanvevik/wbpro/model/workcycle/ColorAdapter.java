/*
 * Gson adapter that reads a JSON color string into an Android packed ARGB int for a field.
 */
package de.lanvevik.wbpro.model.workcycle;

import android.graphics.Color;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class ColorAdapter extends TypeAdapter<Integer> {

    @Override
    public void write(JsonWriter out, Integer value) throws IOException {
        // Nothing to do.
    }

    @Override
    public Integer read(JsonReader in) throws IOException {
        // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB", and throws
        // IllegalArgumentException on a string it cannot parse.
        return Color.parseColor(in.nextString());
    }
}
