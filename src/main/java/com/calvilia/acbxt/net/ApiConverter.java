/*
 * Retrofit converter that returns a String body as raw text and a Bitmap body as a decoded image,
 * and passes every other type to Gson. Read failures on the first two paths are wrapped in
 * ConversionException, the only checked exception fromBody may throw.
 */
package com.calvilia.acbxt.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;

public class ApiConverter extends GsonConverter {

    public ApiConverter(Gson gson) {
        super(gson);
    }

    public ApiConverter(Gson gson, String charset) {
        super(gson, charset);
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        Object result;
        // Exact type matches only: a parameterized or other type goes to Gson.
        if (type.equals(String.class)) {
            try {
                result = fromStream(body.in());
            } catch (IOException e) {
                throw new ConversionException(e);
            }
        } else if (type.equals(Bitmap.class)) {
            try {
                result = toBitmap(body);
            } catch (IOException e) {
                throw new ConversionException(e);
            }
        } else
            result = super.fromBody(body, type);
        return result;
    }

    /**
     * BitmapFactory returns null when the bytes are not a decodable image, so callers can receive
     * null rather than an error.
     */
    private static Bitmap toBitmap(TypedInput body) throws IOException {
        return BitmapFactory.decodeStream(body.in());
    }


    /**
     * Lines are rejoined with the platform line separator after every line, the last included: on
     * Android, a CR LF between a and b comes back as a, LF, b, LF. Bytes are decoded with the
     * platform default charset.
     */
    private static String fromStream(InputStream in) throws IOException {
        BufferedReader reader = null;
        StringBuilder out = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            String LN = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                out.append(line);
                out.append(LN);
            }
            return out.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
