/*
 * Server half of the command protocol. Executors are registered under the @Path values of the
 * interfaces they implement. execute finds the executor by the request's path and the interface
 * method whose @Command matches. It then decodes each @Param argument from JSON, unzipping @Zip
 * values, invokes the method reflectively and writes a JSON reply. Failures during lookup,
 * decoding and invocation are caught and turned into code, error and payload fields instead of a
 * result. An optional BlockChecker can short-circuit @Blockable methods with a canned result.
 * onBeforeExecute, onAfterExecute and the protected execute(Executor, Method) are hooks for
 * subclasses.
 */
package com.fenlerel.connect.common.io;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlerel.connect.common.util.ObjectMapperUtil;
import com.fenlerel.connect.common.util.UtilLogger;
import com.fenlerel.connect.common.util.params.Params;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CommandServer {
    /**
     * Shared with CommandClient through getMapper, so both sides encode and decode with the same
     * settings.
     */
    public static final ObjectMapper MAPPER = ObjectMapperUtil.mapper;

    private static final String PATH = "path";
    private static final String COMMAND = "command";
    private static final String RESULT = "result";
    private static final String ERROR = "error";
    private static final String CODE = "code";
    private static final String PAYLOAD = "payload";

    private Map<String, Object> executors = new HashMap<String, Object>();

    public CommandServer(Object ... executors) {
        for (Object executor : executors) {
            register(executor);
        }
    }

    /**
     * Both this field and the builder cache stay null until setBlockChecker. While blockChecker is
     * null, blocking is never checked.
     */
    private BlockChecker blockChecker;
    private Map<Class<? extends ResultBuilder.AbstractResultBuilder>, ResultBuilder.AbstractResultBuilder> responseBuilderMap;

    private String buildBlockedResponse(Blockable blockable, Params params) {
        Class<? extends ResultBuilder.AbstractResultBuilder> resultBuilderClass = blockable.value();

        // Each builder class is instantiated once through its public no-arg constructor, then
        // reused for later blocked calls.
        ResultBuilder.AbstractResultBuilder result = responseBuilderMap.get(resultBuilderClass);
        if (result == null) {
            try {
                result = resultBuilderClass.getConstructor().newInstance();
            } catch (Throwable e) {
                UtilLogger.log("server error", e);
                throw new ApiException(e, ApiErrorCode.serverError);
            }
            responseBuilderMap.put(resultBuilderClass, result);
        }

        // A blocked call always gets a success reply. For example, ResultBuilder.BooleanFalse
        // yields "result": "false", and ResultBuilder.Void yields an empty object.
        return buildResponse(result.buildResult(params), null);
    }

    /**
     * Values are JSON-encoded into strings and stored as string fields, so the reply is JSON
     * containing JSON text: result "abc" travels as "\"abc\"". An error takes precedence over any
     * result, and no error with a null result gives an empty object. The output is indented by
     * four spaces.
     */
    public static String buildResponse(Object object, ApiErrorAndCause error) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (error != null) {
                jsonObject.put(CODE, getMapper().writeValueAsString(error.code));
                // The error field holds the full printed stack trace of the cause, not just its
                // message.
                jsonObject.put(ERROR, error.getCauseAsString());
                if (error.payload != null) {
                    jsonObject.put(PAYLOAD, getMapper().writeValueAsString(error.payload));
                }
            } else {
                if (object != null) {
                    jsonObject.put(RESULT, getMapper().writeValueAsString(object));
                }
            }

            return jsonObject.toString(4);
        } catch (Throwable e) {
            UtilLogger.log("server error", e);
            throw new ApiException(e, ApiErrorCode.serverError);
        }
    }

    private Method findMethod(Object executor, String command) {
        // Searches only the interfaces the executor's class declares directly, not superclass
        // interfaces or superinterfaces. The first method with a matching @Command wins.
        Class<?>[] interfaces = executor.getClass().getInterfaces();
        for (Class<?> clazz : interfaces) {
            for (Method method : clazz.getDeclaredMethods()) {
                Command commandAnnotation = method.getAnnotation(Command.class);
                if (commandAnnotation != null && commandAnnotation.value().equals(command)) {
                    return method;
                }
            }
        }
        return null;
    }

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    private Object resolveParam(Type parameterType, Annotation[] annotations, Params params) throws ApiException {
        Param param = resolveParamName(annotations);
        // A parameter without @Param is passed as null.
        if (param == null) {
            return null;
        }

        Zip zip = resolveZip(annotations);

        String paramName = param.value();
        String strValue = params.getParam(paramName);
        // The value of a parameter named "password" is logged as an empty string.
        log("resolving param", paramName, paramName.equals("password") ? "" : strValue);

        // A missing request parameter becomes null rather than a parse error.
        if ( strValue == null)
            return null;

        if (zip != null) {
            // Unzipping happens unless nozip is exactly "true". tryUnzip also returns the text
            // unchanged when it is not an archive.
            String nozipStr = params.getParam("nozip");
            boolean wantToUnzip = (nozipStr == null || !nozipStr.equals("true"));
            if (wantToUnzip) {
                strValue = Zip.Util.tryUnzip(strValue);
            }
        }

        try {
            // The generic type keeps element types, the same way CommandClient decodes return
            // values.
            JavaType javaType = getMapper().getTypeFactory().constructType(parameterType);
            return getMapper().readValue(strValue, javaType);
        } catch (IOException e) {
            // Jackson's parse failures are IOExceptions, so malformed argument JSON is reported as
            // errorParamParsing with the parse error as the cause.
            throw new ApiException(ApiErrorCode.errorParamParsing, e);
        }

    }

    private Param resolveParamName(Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            Class<? extends Annotation> type = annotation.annotationType();
            if (type.equals(Param.class)) {
                return (Param)annotation;
            }
        }

        return null;
    }

    private Object[] resolveParams(Method method, Params params) throws ApiException{
        Type[] parameterTypes = method.getGenericParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        Object[] result = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            Type paramType = parameterTypes[i];
            Annotation[] annotationsForParam = annotations[i];
            result[i] = resolveParam(paramType, annotationsForParam, params);
        }
        return result;

    }

    private Zip resolveZip(Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            Class<? extends Annotation> type = annotation.annotationType();
            if (type.equals(Zip.class)) {
                return (Zip) annotation;
            }
        }
        return null;
    }

    public String execute(Params params, Map<String, String> requestParams) {
        String path = params.getParam(PATH);
        String command = params.getParam(COMMAND);
        Object result = null;
        ApiErrorAndCause error = null;
        ApiErrorCode clb0ErrorCode = null;

        try {
            Object executor = executors.get(path);
            if (executor == null) {
                // An unknown path and an unknown command both reply serverError, told apart only
                // by the message.
                throw new ApiException(ApiErrorCode.serverError, "unknown path");
            } else {
                Method method = findMethod(executor, command);
                if (method == null) {
                    throw new ApiException(ApiErrorCode.serverError, "unknown command");
                } else {
                    Blockable blockable = method.getAnnotation(Blockable.class);
                    // The full method signature from Method.toString is the key given to the
                    // checker. A blocked call returns here, skipping parameter decoding and both
                    // hooks.
                    if (blockable != null && blockChecker != null && blockChecker.isBlocked(method.toString())) {
                        return buildBlockedResponse(blockable, params);
                    }
                    Object[] paramValues = resolveParams(method, params);
                    // Runs after decoding, so a parse failure skips this hook but still reaches
                    // onAfterExecute.
                    onBeforeExecute(path, command);
                    log("will execute ", path, command);
                    result = execute(executor, method, paramValues);
                }
            }
        } catch (Throwable t) {
            ApiErrorAndCause errorAndCause = resolveProblem(t, requestParams);
            error = errorAndCause;

            UtilLogger.logImportant(error);
            log("error executing ", path, command, errorAndCause.code);
            ApiErrorCode apiErrorCode = errorAndCause.code;
            // The cause is logged separately only for serverError or a missing code.
            if (apiErrorCode == ApiErrorCode.serverError || apiErrorCode == null) {
                log(errorAndCause.cause);
            }
        }

        // On success this passes null as the code.
        onAfterExecute(path, command, error != null ? error.code : clb0ErrorCode);

        return buildResponse(result, error);
    }

    public void log(Object ...objects) {
        if (logger != null) {
            logger.log(objects);
        }
    }

    protected void register(Object executor) {
        Class<?>[] interfaces = executor.getClass().getInterfaces();
        for (Class<?> anInterface : interfaces) {
            Path pathAnnotation = anInterface.getAnnotation(Path.class);
            if (pathAnnotation != null) {
                String path = pathAnnotation.value();
                executors.put(path, executor);
            }


        }
    }

    /**
     * Recursively unwraps WorkException and InvocationTargetException. An ApiException thrown
     * inside an executor arrives as WorkException, then InvocationTargetException, then
     * ApiException, so its own code and payload reach the reply.
     */
    protected ApiErrorAndCause resolveProblem(Throwable throwable, Map<String, String> requestParams) {
        if (throwable instanceof WorkException) {
            return resolveProblem(throwable.getCause(), requestParams);
        } else if (throwable instanceof InvocationTargetException) {
            return resolveProblem(((InvocationTargetException)throwable).getTargetException(), requestParams);
        } else if (throwable instanceof ApiException) {
            ApiException apiException = ((ApiException)throwable);
            // Reports the ApiException's cause when it has one, otherwise the exception itself,
            // and that becomes the stack trace in the error field.
            return new ApiErrorAndCause(apiException.getApiErrorCode(), throwable.getCause() != null
                    ? throwable.getCause()
                    : throwable, apiException.getPayload());
        } else {
            log("could not resolve problem", throwable);
            // For any other failure, the request parameters are copied into the payload with the
            // password-related keys removed, and the code is serverError.
            Map<String, String> payload = requestParams == null ? null : new HashMap<>(requestParams);
            if (payload != null) {
                payload.remove("password");
                payload.remove("old");
                payload.remove("new");
                payload.remove("old-password");
                payload.remove("new-password");
            }
            return new ApiErrorAndCause(ApiErrorCode.serverError, throwable, payload);
        }


    }

    /**
     * Protected so that subclasses overriding resolveProblem can build their own instances.
     */
    protected class ApiErrorAndCause {
        protected ApiErrorCode code;
        protected Throwable cause;
        /**
         * The constructor always overwrites this initializer, so payload may end up null, and
         * buildResponse then omits it.
         */
        protected Map<String, String> payload = new HashMap<>();

        public ApiErrorAndCause(ApiErrorCode apiErrorCode, Throwable cause, Map<String, String> payload) {
            this.code = apiErrorCode;
            this.cause = cause;
            this.payload = payload;
        }

        public String getCauseAsString() {
            if (cause == null) {
                return null;
            }

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            cause.printStackTrace(pw);
            return sw.toString();
        }

        @Override
        public String toString() {
            return "ApiErrorAndCause{" +
                    "code=" + code +
                    ", cause=" + cause +
                    ", payload=" + payload +
                    '}';
        }
    }

    /**
     * Each call starts a fresh builder cache, discarding builders created under the previous
     * checker.
     */
    public void setBlockChecker(BlockChecker blockChecker) {
        this.blockChecker = blockChecker;
        responseBuilderMap = new HashMap<>();
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    private Logger logger;

    /**
     * path is the receiver and command the Method invoked. The checked reflection exceptions are
     * wrapped in WorkException so they can pass through Executor.execute, and resolveProblem
     * unwraps them again.
     */
    private Object execute(final Object path, final Method command, final Object[] params) {
        return execute(new Executor<Object>() {
            @Override
            public Object execute() {
                try {
                    return command.invoke(path, params);
                } catch (IllegalAccessException e) {
                    throw new WorkException(e);
                } catch (InvocationTargetException e) {
                    throw new WorkException(e);
                }
            }
        }, command);
    }

    /**
     * Override point around every real invocation. It receives the target Method, and by default
     * it just runs the call.
     */
    protected Object execute(Executor<Object> lambda, Method method) {
        return lambda.execute();
    }

    protected interface Executor<T> {
        T execute();
    }

    protected class WorkException extends RuntimeException {
        public WorkException(Throwable cause) {
            super(cause);
        }
    }

    public void onBeforeExecute(String path, String command) {

    }

    /**
     * error is null when the command succeeded.
     */
    public void onAfterExecute(String path, String command, ApiErrorCode error) {

    }

}
