/*
 * Turns incoming broadcasts into request and response calls. onReceive first sends an ACK, then
 * parses the request JSON, passes it to the subclass's handleRequest and broadcasts the serialized
 * result. If any step throws, it broadcasts an ERROR instead. Every reply intent comes from
 * makeResponseIntent, which checks the reply package and its signature hashes before addressing
 * the reply. A sender that fails that check gets no ACK and no handling at all. The context field
 * is set on each onReceive and read by the helpers during that call.
 */
package com.vallalix.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application broadcast receiver that acts as a "named service" to handle
 * remote method calls.
 * <p>
 * A received request triggers {@link #handleRequest(String, JSONObject)}.
 * Subclasses should implement {@link #isApprovedSender(Signature[], String)}
 * to whitelist which other apps can successfully invoke {@link #handleRequest}.
 * <p>
 * See also {@link #handleAction(Intent, Intent)}.
 */
public abstract class BaseRpcServer extends BroadcastReceiver
        implements RpcConstants {
    /**
     * Class hierarchy-wide Android context
     */
    protected Context context;

    /**
     * Acknowledges the request, then handles it and broadcasts the response,
     * or an error broadcast if handling fails. The sender is verified
     * whenever a response intent is built.
     *
     * <p>
     * <i>Request extras</i>
     * <table>
     * <tr><td>{@link com.vallalix.android.common.RpcConstants#EXTRA_REQUEST_METHOD}</td>
     * <td>The RPC method call.</td></tr>
     * <tr><td>{@link com.vallalix.android.common.RpcConstants#EXTRA_REPLY_CLASS_NAME}</td>
     * <td>What class to send the response to.</td></tr>
     * <tr><td>{@link com.vallalix.android.common.RpcConstants#EXTRA_REPLY_PACKAGE_NAME}</td>
     * <td>What package to send the response to.</td></tr>
     * <tr><td>{@link com.vallalix.android.common.RpcConstants#EXTRA_REQ_ID}</td>
     * <td>Tracks this request with a response. This will
     * also show up in all responses for this request.</td></tr>
     * <tr><td>{@link com.vallalix.android.common.RpcConstants#EXTRA_REQUEST_JSON}</td>
     * <td>Serialized a JSON request message as a String</td></tr>
     * </table>
     * <p>
     * <i>Response extras</i>
     * <table>
     * <tr><td>{@link com.vallalix.android.common.RpcConstants#EXTRA_RESPONSE_JSON}</td>
     * <td>The JSON response to a specific request. Response JSON
     * will be a JSONObject.</td></tr>
     *
     * </table>
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Must come first, because ack, verifySender and getPackageInfo all read this field.
        this.context = context;
        // ack returns false whenever building the reply intent throws, for example on a disallowed
        // package. In that case the request is dropped without a reply.
        if (ack(intent)) {
            // handle action may fail. If it does, or exception happens,
            // capture that here and report the error response
            try {
                // The sender is verified again here. A failure jumps to the error branch, which
                // verifies again and throws the same way, so it ends in the SecurityException log.
                Intent response = makeResponseIntent(intent);
                // include information about the request being answered
                response.setAction(ACTION_RESPONSE);
                // handleAction fills the response extras in place before the broadcast. Its
                // exceptions take the error path below.
                handleAction(intent, response);
                context.sendBroadcast(response);
            } catch (Throwable e) {
                // In order to avoid a nasty on-device crash, we catch everything
                try {
                    Intent response = makeResponseIntent(intent);
                    response.setAction(ACTION_ERROR);
                    String message = "Failed: " + e.toString();
                    response.putExtra(EXTRA_ERROR_MESSAGE, message);
                    // The Throwable is stored as a Serializable extra alongside the readable
                    // message.
                    response.putExtra(EXTRA_ERROR_EXCEPTION, e);
                    context.sendBroadcast(response);
                } catch (SecurityException se) {
                    Log.e("RPC_ERROR", se.toString());
                } catch (Throwable catchAllThrowable) {
                    // At this point, its broken. Nothing to do but eat it.
                }
            }
        }
    }

    // HOOK #1
    // Implement this method to do something when you receive an action
    ////
    protected void handleAction(Intent intent, Intent response) {
        try {
            String requestJsonString =
                    intent.getStringExtra(EXTRA_REQUEST_JSON);
            // Malformed JSON raises JSONException, which is rethrown below as a RuntimeException
            // so onReceive reports it as an ERROR broadcast.
            JSONObject requestJson = new JSONObject(requestJsonString);
            String requestMethod = intent.getStringExtra(EXTRA_REQUEST_METHOD);

            // toString on the subclass result serializes it for the EXTRA_RESPONSE_JSON string
            // extra.
            String serialized =
                    handleRequest(requestMethod, requestJson).toString();
            response.putExtra(EXTRA_RESPONSE_JSON, serialized);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    // HOOK #2
    // Override this hook to implement specific method calls
    ////
    protected abstract JSONObject handleRequest(String requestMethod,
                                                JSONObject requestJson)
            throws JSONException;

    // HOOK #3
    // Override this hook to implement a method of allowing access to your
    // services.
    ////
    protected abstract boolean isApprovedSender(
            Signature[] receivedSignatures, String receivedSignatureHash);

    /**
     * The ACK carries only the request id, so the caller can match it before the real response
     * arrives.
     */
    protected boolean ack(Intent intent) {
        try {
            Intent response = makeResponseIntent(intent);
            response.setAction(ACTION_ACK);
            context.sendBroadcast(response);

            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * A null reply package makes verifySender throw a NullPointerException. Callers treat that
     * like any other failure.
     */
    protected Intent makeResponseIntent(Intent intent) {
        String replyTo = intent.getStringExtra(EXTRA_REPLY_PACKAGE_NAME);

        // Verification happens before the reply address is used, so no reply intent is built for
        // an unapproved package.
        verifySender(replyTo);

        String replyCls = intent.getStringExtra(EXTRA_REPLY_CLASS_NAME);
        String reqId = intent.getStringExtra(EXTRA_REQ_ID);

        // The reply is sent explicitly to the named package and class and echoes the request id.
        return new Intent()
                .setClassName(replyTo, replyCls)
                .putExtra(EXTRA_REQ_ID, reqId);
    }

    /**
     * Only the QA tool package is accepted, and only if its signatures pass
     * {@link #isApprovedSender(Signature[], String)}.
     */
    protected void verifySender(String replyTo) throws SecurityException {
        boolean isQaTool = replyTo.equals("com.vallalix.android.qatool");
        if (!isQaTool)
            throw new SecurityException("Package not allowed access: " + replyTo);

        // If the package is not installed, getPackageInfo returns null and this line throws. ack
        // then returns false.
        Signature[] sigs = getPackageInfo(replyTo, PackageManager.GET_SIGNATURES).signatures;
        StringBuilder allSigs = new StringBuilder();
        for (int i = 0; i < sigs.length; i++) {
            byte[] data = sigs[i].toByteArray();
            // Hashes are joined in signature order with commas. Two signatures give "h1,h2", and
            // one gives a bare 32-character hash.
            if (allSigs.length() > 0) allSigs.append(",");

            allSigs.append(md5(data));
        }

        String sigAsString = allSigs.toString();
        if (!isApprovedSender(sigs, sigAsString))
            throw new SecurityException("Signature not allowed access: " + sigAsString);
    }

    /**
     * Returns null instead of throwing when the package name is unknown, so callers must expect
     * null.
     */
    protected PackageInfo getPackageInfo(String packageName, int flags) {
        PackageInfo pi = null;

        try {
            pi = context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException nf) {
        }

        return pi;
    }

    /**
     * Returns the digest as lowercase hex, two characters per byte. An empty input still produces
     * 32 characters.
     */
    public static String md5(byte[] input) {
        MessageDigest md;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        md.update(input);
        byte[] mdbytes = md.digest();

        //convert the byte to hex format method
        StringBuffer sb = new StringBuffer();
        // Worked example: byte 0x0a gives 10 + 256 = 266, which is "10a" in hex. Dropping the
        // first character leaves "0a".
        for (int i = 0; i < mdbytes.length; i++) {
            // Adding 0x100 keeps the leading zero, which substring(1) then trims off the extra digit
            String num = Integer.toString((mdbytes[i] & 0xff) + 0x100, 16);
            sb.append(num.substring(1));
        }

        return sb.toString();
    }
}
