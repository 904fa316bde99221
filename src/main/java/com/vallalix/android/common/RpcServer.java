/*
 * Serves three RPC methods over the broadcast protocol: listing a directory tree, running a batch
 * of copy, move and delete operations, and killing the process. Requests pass the base class's
 * sender check first. Paths can begin with a named root in braces, which parseFile resolves
 * against this app's data, database or external cache directories. File results are returned as
 * JSON maps, with per-step success flags.
 */
package com.vallalix.android.common;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Approved senders can send instructions; all other senders are ignored.
 * 
 * <p>
 * The RPC services include:
 * <ul>
 * <li><strong>files.list</strong>(path, recursive)
 * <p>Lists the names of the files in the requested directory. 
 * The returned keys are the names of files and the values are the 
 * jsonified listing of files. The names of the different roots
 * can be found in {@link #getNamedRootFile(String)}.
 * 
 * <li><strong>files.do</strong>(operations:(param_object))
 * <p>
 * Performs the sequential list of operations. Returns a result object for each executed step,
 * see {@link #doFileOp(JSONObject)} for the layout of each jsonified result object.
 * 
 * <li><strong>kill</strong>
 * <p>
 * Kills this app's process. All RPC services will be unavailable.
 * </ul>
 * 
 * @see BaseRpcServer
 */
public class RpcServer extends BaseRpcServer {
    
    /**
     * Signature hashes that are always approved; any other sender must have
     * the same signatures as this app.
     */
    private static final Collection<String> APPROVED_SIGNATURES = Collections
            .unmodifiableCollection(Arrays.asList(
                        "539aea03b278d7ba9e7ca092e08aaad6"
                        ));
    
    @Override
    protected boolean isApprovedSender(Signature[] signatures, String sigAsString) {
        boolean result = false;
        if (APPROVED_SIGNATURES.contains(sigAsString))
            result = true;
        else {
            Signature[] compareTo = getPackageInfo(context.getPackageName(), 
                    PackageManager.GET_SIGNATURES).signatures;
            // A different signature count fails at once. Equal counts are compared element by
            // element, and the first mismatch stops the loop.
            if (signatures.length == compareTo.length) {
                result = true;
                for (int i = 0; i < signatures.length; i++) {
                    if (!signatures[i].equals(compareTo[i])) {
                        result = false;
                        break;
                    }
                }
            }
        }
        
        return result;
        
    }
    
    @Override
    protected JSONObject handleRequest(String requestMethod, JSONObject requestJson) 
            throws JSONException {
        JSONObject result;
        if ("files.list".equals(requestMethod)) {
            result = filesList(requestJson);
        } else if ("files.do".equals(requestMethod)) {
            result = filesDo(requestJson);
        } else if ("kill".equals(requestMethod)) {
            Runnable r = new Runnable() {
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            };
            
            // The Handler binds to the current thread's looper. Posting delays the kill until
            // onReceive returns, so the empty response is broadcast first.
            Handler handler = new Handler();
            handler.post(r);
            result = new JSONObject(); // NOOP
        } else {
            // The RuntimeException becomes an ERROR broadcast in onReceive.
            throw new RuntimeException("Unsupported RPC method: '" 
                    + requestMethod + "'");
        }

        return result;
    }


    private JSONObject filesDo(JSONObject params) throws JSONException {
        JSONArray resultArray = new JSONArray();
        // When true, which is the default, the batch stops at the first step whose success flag is
        // not true.
        boolean failAtFirstExceptionOrIncompleteOp = params.optBoolean(
                "stopOnFailure", true);
        JSONArray operations = params.getJSONArray("operations");
        boolean failed = false;
        for (int i = 0; i < operations.length(); i++) {
            JSONObject o = operations.getJSONObject(i);
            JSONObject result = doFileOp(o);
            resultArray.put(result);
            // A step counts as failed unless its result holds success true, and unknown operations
            // never set it. For example, with three steps where the second fails and stopOnFailure
            // is left unset, two results come back with success false.
            if (!result.optBoolean("success", false)) {
                failed = true;
                if (failAtFirstExceptionOrIncompleteOp)
                    break;
            }
        }

        // The operations array holds only the steps that ran.
        return new JSONObject().put("operations", resultArray).put("success",
                !failed);
    }

    private JSONObject doFileOp(JSONObject o) throws JSONException {
        // success starts false and is set true only on a completed operation. Any exception leaves
        // it false and records its text.
        JSONObject result = new JSONObject().put("success", false);
        try {
            String op = o.getString("op");
            result.put("op", op);
            
            File file = parseFile(o.getString("file"));
            result.put("file", file.getPath());

            if ("copy".equals(op) || "move".equals(op)) {
                File dst = parseFile(o.getString("dst"));
                result.put("dst", dst);
                // overwriting reports whether the destination existed before the copy or move.
                boolean dstExists = dst.exists();
                result.put("overwriting", dstExists);
                
                if ("copy".equals(op)) {
                    FileUtils.copyFile(file, dst); // might fail
                } else {
                    FileUtils.moveFile(file, dst); // might fail
                }
                result.put("success", true);
            } else if ("delete".equals(op)) {
                if (o.optBoolean("quiet", false)) {
                    // The quiet delete reports success from FileUtils.deleteQuietly, which does
                    // not throw. The plain delete reports File.delete's boolean.
                    result.put("success", FileUtils.deleteQuietly(file));
                } else {
                    result.put("success", file.delete()); // might fail
                }
            } else {
                // Unknown operations keep success false, so they count as failures in filesDo.
                result.put("exception", "Unknown Operator: " + op);
            }
            
        } catch (Exception e) {
            result.put("exception", e.toString());
        }

        return result;
    }

    // Paths may start with a named root, e.g. "{internal}/files/x"
    private File parseFile(String fileString) {
        // Only lowercase letters are accepted inside the braces. For example, "{Internal}/x" does
        // not match and is used as a literal path.
        if (fileString.matches("\\{[a-z]+\\}.*")) {
            // With "{internal}/files/x", dropping the brace leaves "internal}/files/x". A split
            // limited to two parts gives "internal" and "/files/x".
            String[] parts = fileString.substring(1).split("\\}", 2);
            File rootFile = getNamedRootFile(parts[0]);
            // An unknown root name returns null here, so the whole string, braces included, falls
            // through as a literal path.
            if (rootFile != null)
                return new File(rootFile, parts[1]);
        }
        
        return new File(fileString);
        
    }

    private JSONObject filesList(JSONObject params) throws JSONException {
        boolean recursive = params.optBoolean("recursive", false);
        File rootFile = parseFile(params.getString("path"));
        JSONObject result = listDir(rootFile, recursive);

        // The listing is keyed by the root's absolute path, so a relative or named-root request
        // reports the resolved location.
        return new JSONObject().put("result", 
                new JSONObject().put(rootFile.getAbsolutePath(), result));
    }

    private File getNamedRootFile(String type) {
        File result = null;
        
        if (type == null) {
            // just use the path as-is
        } else if ("internal".equals(type)) {
            // The parent of the files directory, which is this app's data directory.
            result = context.getFilesDir().getParentFile();
        } else if ("databases".equals(type)) {
            // The argument only supplies a file name whose parent is the databases directory. No
            // database is opened.
            result = context.getDatabasePath("foo").getParentFile();
        } else if ("external".equals(type)) {
            // getExternalCacheDir may return null, and then this line throws out of filesList.
            result = context.getExternalCacheDir().getParentFile();
        }
        
        return result;
    }
    
    private JSONObject listDir(File parent, boolean recursive) throws JSONException {
        // A null result, for a missing, unreadable or non-directory path, leaves the listing empty
        // instead of failing.
        File[] children = parent.listFiles(); // May fail; returning null
        JSONObject result = new JSONObject();
        if (children != null) {
            for (File child : children) {
                JSONObject p;
                if (child.isDirectory()) {
                    // Each directory maps to a nested object, which is left empty unless recursive
                    // is set.
                    p = recursive ? listDir(child, recursive) : new JSONObject();
                    result.put(child.getName(), p);
                } else {
                    // Regular files map to JSON null, so a file is told apart from an empty
                    // directory's {}.
                    result.put(child.getName(), JSONObject.NULL);
                }
            }
        }
        
        return result;
    }
}
