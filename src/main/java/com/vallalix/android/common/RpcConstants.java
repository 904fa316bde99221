/*
 * Shared string keys for the broadcast protocol used by BaseRpcServer. A request carries a method
 * name, a JSON string, a request id and a reply package and class. Each reply is an explicit
 * broadcast with the ACK, RESPONSE or ERROR action and always carries the request id back.
 */
package com.vallalix.android.common;

/**
 * Intent actions and extras used by {@link BaseRpcServer}.
 * <p>
 * The Intent's {@link #EXTRA_REQUEST_METHOD} argument is the method name,
 * and the Intent's {@link #EXTRA_REQUEST_JSON} is a String that can be
 * parsed into a JSONObject to be the request object.
 *
 */
public interface RpcConstants {

    /**
     * Action for JSON-based remote procedure calls. The extras inside the
     * Intent bundle carry the method name ({@link #EXTRA_REQUEST_METHOD})
     * and request object ({@link #EXTRA_REQUEST_JSON}).
     */
    public static final String ACTION_JSON_METHOD =
            "com.vallalix.android.rpc.JsonMethod";

    /**
     * Action of the broadcast carrying the response to a request.
     */
    public static final String ACTION_RESPONSE =
            "com.vallalix.android.rpc.RESPONSE";

    /**
     * Sent instead of RESPONSE when handling throws. It carries EXTRA_ERROR_MESSAGE and
     * EXTRA_ERROR_EXCEPTION.
     */
    public static final String ACTION_ERROR =
            "com.vallalix.android.rpc.ERROR";

    /**
     * Sent before handling starts, and only once the reply package has passed verification.
     */
    public static final String ACTION_ACK =
            "com.vallalix.android.rpc.ACK";


    /**
     * Identifies a request; it is copied into every broadcast sent back
     * for that request.
     */
    public static final String EXTRA_REQ_ID = "req_id";

    /**
     * Which remote method to call
     */
    public static final String EXTRA_REQUEST_METHOD =
            "request.method";

    /**
     * The JSON
     * {@link #EXTRA_REQUEST_METHOD remote procedure}
     * argument, represented as a String that can be parsed into a
     * JSONObject
     */
    public static final String EXTRA_REQUEST_JSON =
            "request.json";

    /**
     * The JSON response returned by the remote procedure, serialized as a
     * String.
     */
    public static final String EXTRA_RESPONSE_JSON =
            "response.json";

    /**
     * Combined with EXTRA_REPLY_PACKAGE_NAME to address every reply explicitly.
     */
    public static final String EXTRA_REPLY_CLASS_NAME =
            "reply.className";

    /**
     * Also the package whose signatures are checked before any reply is sent.
     */
    public static final String EXTRA_REPLY_PACKAGE_NAME =
            "reply.packageName";

    /**
     * Holds "Failed: " followed by the exception's toString.
     */
    public static final String EXTRA_ERROR_MESSAGE =
            "message";

    /**
     * Holds the Throwable itself as a Serializable extra.
     */
    public static final String EXTRA_ERROR_EXCEPTION =
            "exception";

    /**
     * Fully qualified class name of the RPC server receiver.
     */
    public static final String SERVER_CLASS =
            "com.vallalix.android.common.RpcServer";
}
