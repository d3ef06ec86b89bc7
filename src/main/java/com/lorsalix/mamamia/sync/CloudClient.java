package com.lorsalix.mamamia.sync;

import com.lorsalix.mamamia.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Object store client: PUT and GET &lt;endpoint&gt;/&lt;bucket&gt;/&lt;key&gt;, and
 * GET &lt;endpoint&gt;/&lt;bucket&gt;?prefix=... listing the keys one per line. Every request carries
 * the current account's token in the ExtC_token header; a 401 or 403 reply throws
 * TokenInvalidException.
 */
public class CloudClient
{
    public interface CloudDbListener
    {
        /** The upload step is over, with or without a file sent. */
        void onFinish();
    }

    public static class TokenInvalidException extends IOException
    {
        public TokenInvalidException() { super("token refused"); }
    }

    /**
     * Stores localFile under objectKey, replacing an existing object. The access key pair is not
     * used by the store. Returns objectKey, or null on failure.
     */
    public static String uploadFile(String endpoint, String bucket, String accessKeyId, String accessKeySecret,
                                    String objectKey, boolean overwrite, String localFile,
                                    CloudDbListener listener, String fileName) throws IOException
    {
        try {
            HttpURLConnection con = open(endpoint + "/" + bucket + "/" + encode(objectKey), "PUT");
            con.setDoOutput(true);
            con.setFixedLengthStreamingMode(new File(localFile).length());
            try (InputStream in = new FileInputStream(localFile); OutputStream out = con.getOutputStream()) {
                copy(in, out);
            }
            boolean ok = status(con) / 100 == 2;
            con.disconnect();
            return ok ? objectKey : null;
        } catch (TokenInvalidException e) {
            throw e;
        } catch (IOException e) {
            return null;
        } finally {
            if (listener != null)
                listener.onFinish();
        }
    }

    /** Fetches objectKey into dest; false when it is missing or the transfer fails. */
    public static boolean getObject(String objectKey, File dest) throws TokenInvalidException
    {
        try {
            HttpURLConnection con = open(AppConfig.cloudEndpoint + "/" + AppConfig.cloudBucket + "/" + encode(objectKey), "GET");
            if (status(con) != HttpURLConnection.HTTP_OK) {
                con.disconnect();
                return false;
            }
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                copy(in, out);
            }
            return true;
        } catch (TokenInvalidException e) {
            throw e;
        } catch (IOException e) {
            dest.delete();
            return false;
        }
    }

    /** The keys starting with prefix, in name order; null on failure. */
    public static List<String> listObjects(String prefix) throws TokenInvalidException
    {
        try {
            HttpURLConnection con = open(AppConfig.cloudEndpoint + "/" + AppConfig.cloudBucket
                    + "?prefix=" + URLEncoder.encode(prefix, "UTF-8"), "GET");
            if (status(con) != HttpURLConnection.HTTP_OK)
                return null;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                copy(in, buf);
            }
            List<String> keys = new ArrayList<>();
            for (String line : buf.toString("UTF-8").split("\n"))
                if (!line.trim().isEmpty())
                    keys.add(line.trim());
            return keys;
        } catch (TokenInvalidException e) {
            throw e;
        } catch (IOException e) {
            return null;
        }
    }

    private static HttpURLConnection open(String url, String method) throws IOException
    {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        con.setConnectTimeout(15000);
        con.setReadTimeout(60000);
        String token = AccountStore.getToken(AppConfig.currentAccount);
        if (token != null)
            con.setRequestProperty("ExtC_token", token);
        return con;
    }

    private static int status(HttpURLConnection con) throws IOException
    {
        int code = con.getResponseCode();
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN)
            throw new TokenInvalidException();
        return code;
    }

    /** Encodes each "/"-separated part of a key for the URL path. */
    private static String encode(String key) throws IOException
    {
        String[] parts = key.split("/", -1);
        for (int i = 0; i < parts.length; i++)
            parts[i] = URLEncoder.encode(parts[i], "UTF-8").replace("+", "%20");
        return String.join("/", parts);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
    }
}
