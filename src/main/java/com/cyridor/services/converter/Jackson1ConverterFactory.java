/*
 * Plugs a Jackson 1 ObjectMapper into Retrofit as its JSON converter. For each declared request or
 * response type, the factory resolves a JavaType and prepares a typed ObjectWriter or
 * ObjectReader. The inner converter classes then use these to turn values into UTF-8 JSON request
 * bodies, or to read response bodies into objects.
 */
package com.cyridor.services.converter;

import com.cyridor.common.data.CommonJSONMapper;

import java.io.IOException;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectReader;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.type.JavaType;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class Jackson1ConverterFactory extends Converter.Factory {

    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
    private final ObjectMapper mapper;

    /**
     * Uses the shared mapper from CommonJSONMapper, so Retrofit calls use the same mapper
     * configuration as other code that calls CommonJSONMapper.get().
     */
    public static Jackson1ConverterFactory create() {
        return create(CommonJSONMapper.get());
    }

    public static Jackson1ConverterFactory create(ObjectMapper mapper) {
        return new Jackson1ConverterFactory(mapper);
    }

    /**
     * Rejects a null mapper at construction, so the failure shows up when the factory is built
     * rather than on the first conversion.
     */
    private Jackson1ConverterFactory(ObjectMapper mapper) {
        if (mapper == null) {
            throw new NullPointerException("mapper == null");
        }
        this.mapper = mapper;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                                            Annotation[] annotations, Retrofit retrofit) {
        // Resolving the full Type, including generic arguments such as List<Place>, lets the
        // reader build the right element types.
        JavaType javaType = mapper.getTypeFactory().constructType(type);
        ObjectReader reader = mapper.reader(javaType);
        return new Jackson1ResponseBodyConverter<>(reader);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        JavaType javaType = mapper.getTypeFactory().constructType(type);
        ObjectWriter writer = mapper.writerWithType(javaType);
        return new Jackson1RequestBodyConverter<>(writer);
    }

    public class Jackson1RequestBodyConverter<T>
            implements Converter<T, RequestBody> {
        private final ObjectWriter adapter;

        Jackson1RequestBodyConverter(ObjectWriter adapter) {
            this.adapter = adapter;
        }

        @Override
        public RequestBody convert(T value) throws IOException {
            // writeValueAsBytes writes UTF-8, which matches the charset declared in MEDIA_TYPE.
            byte[] bytes = adapter.writeValueAsBytes(value);
            return RequestBody.create(MEDIA_TYPE, bytes);
        }
    }

    public class Jackson1ResponseBodyConverter<T> implements Converter<ResponseBody, T> {
        private ObjectReader adapter;

        public Jackson1ResponseBodyConverter(ObjectReader adapter) {
            this.adapter = adapter;
        }

        @Override
        public T convert(ResponseBody responseBody) throws IOException {
            // The reader is closed in finally so the response body is released even when parsing
            // throws.
            Reader stream = responseBody.charStream();
            try {
                return adapter.readValue(stream);
            } finally {
                stream.close();
            }
        }
    }
}
