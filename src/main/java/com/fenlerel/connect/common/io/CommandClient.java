/*
 * Client half of a reflective command protocol. An interface method and its arguments become a
 * flat string map, a RemoteClient sends that map, and the JSON reply is turned back into the
 * method's return value or thrown as an ApiException. The interface must carry @Path and the
 * method @Command. Each argument is JSON-encoded with CommandServer's shared mapper and is zipped
 * when marked @Zip. A static IServerErrorCb, shared by all callers, is told about server errors
 * before they are thrown.
 */
package com.fenlerel.connect.common.io;

import com.fasterxml.jackson.databind.JavaType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class CommandClient {
    private static IServerErrorCb errCb;
    public static Request buildRequestEntity(Method method, Object[] args) throws Throwable {
        Request entity = new Request();

        // A method without @Command, or an interface without @Path, makes getAnnotation return
        // null, and this line then throws a NullPointerException.
        entity.getParameters().put("command", method.getAnnotation(Command.class).value());
        entity.getParameters().put("path", method.getDeclaringClass().getAnnotation(Path.class).value());

        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        Class<?>[] parameterTypes = method.getParameterTypes();

        for (int i = 0; i < parameterTypes.length; i++) {
            // A parameter without @Param is stored under a null key.
            String param = findParamName(parameterAnnotations[i]);
            // Every value, even a string or null, becomes JSON text: "abc" is sent as "\"abc\""
            // and null as "null". The server's readValue parses these back.
            String value = CommandServer.getMapper().writeValueAsString(args[i]);
            if (isZip(parameterAnnotations[i])) {
                value = Zip.Util.zip(value);
            }

            entity.getParameters().put(param, value);
        }

        return entity;
    }

    public static <T> T execute(RemoteClient instance, Method method, Object[] args, Hashtable<String, String> headers) throws Throwable {
        // The unchecked cast relies on resolveBody having built the value from the method's
        // generic return type.
        return (T) resolveBody(instance.execute(buildRequestEntity(method, args), headers), method);
    }

    public static String findParamName(Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            if (annotation.annotationType().equals(Param.class)) {
                return ((Param)annotation).value();
            }
        }

        return null;
    }

    public static boolean isZip(Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            if (annotation.annotationType().equals(Zip.class)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Decodes with the platform default charset and appends "\n" after every line, so any
     * non-empty input ends with a newline.
     */
    public static String read(InputStream is)  throws Throwable {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));

        String line;
        StringBuilder sb = new StringBuilder();

        while ((line = br.readLine()) != null) {
            sb.append(line);
            sb.append("\n");
        }

        return sb.toString();
    }

    public static Object resolveBody(String result, Method method) throws Throwable {
        // A null response body means a null return value, not an error.
        if (result == null) {
            return null;
        }

        return resolveBody(new JSONObject(result), method);
    }

    public static void setServerErrorCb(IServerErrorCb cb) {
        errCb = cb;
    }

    public static Object resolveBody(JSONObject jsonObject, Method method) throws Throwable {
        // Both fields fall back to null when absent. The server omits "result" when the method
        // returned null.
        String result = jsonObject.optString("result", null);
        String codeStr = jsonObject.optString("code", null);

        // The code is itself JSON text of the enum, so it is decoded with the mapper. The literal
        // string "null" counts as no code.
        if (codeStr != null && !codeStr.equals("null")) {
            ApiErrorCode code = CommandServer.getMapper().readValue(codeStr, ApiErrorCode.class);
            String error = jsonObject.optString("error");
            ApiException exception = new ApiException(code, error);
            String payloadStr = jsonObject.optString("payload", null);
            if (payloadStr != null) {
                Map map = CommandServer.getMapper().readValue(payloadStr, Map.class);
                exception.setPayload(map);
            }

            // Matches the raw code text. The callback only observes the failure, because the
            // exception is thrown right after it either way.
            if(errCb != null && codeStr.contains("serverError")) {
                errCb.onServerError(method, jsonObject, code, exception.getPayload(), error);
            }

            throw exception;
        }


        if (result != null) {
            // Using the generic return type makes a return type such as List<Foo> decode into Foo
            // elements rather than maps.
            JavaType javaType = CommandServer.getMapper().constructType(method.getGenericReturnType());
            return CommandServer.getMapper().readValue(result, javaType);
        } else {
            return null;
        }
    }

    public interface RemoteClient {
        String execute(Request request, Hashtable<String, String> headers) throws Throwable;
    }

    public interface IServerErrorCb {
        void onServerError(Method method, JSONObject json,  ApiErrorCode code, Map<String, String> payload, String message);
    }

    public static class Request {
        private Map<String, String> parameters = new HashMap<>();

        public Map<String, String> getParameters() {
            return parameters;
        }
    }
}
