/*
 * Sends form fields, and optionally one file, to the app's web service as a multipart/form-data
 * POST and returns the reply text. buildContentValues turns key and value arrays into a
 * ContentValues, which postMultipart writes out field by field, taking an "image" entry as a file
 * path to upload as the last part. postMultipart blocks on the network for up to 90 seconds per
 * connect or read, so it must run off the main thread.
 */
package projects.fahad.com.bingo.request;

import android.content.ContentValues;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class MultipartRequest {
    /**
     * The web service every request posts to; the system property "bingo.server" points it
     * elsewhere.
     */
    public static String serverUrl() {
        return System.getProperty("bingo.server", "http://203.0.113.10/bingo/includes/index.php");
    }

    /**
     * Pairs keys[i] with values[i]; for example keys {"tag","id"} and values {"x","7"} give tag=x
     * and id=7. If the arrays differ in length an empty map is returned, and any exception, such
     * as a null array, yields null.
     */
    public static ContentValues buildContentValues(String[] keys, String[] values) {
        try {
            ContentValues map = new ContentValues();
            if (keys.length == values.length) {
                int valueLength = keys.length;
                for (int i = 0; i < valueLength; i++) {
                    map.put(keys[i], values[i]);
                }
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the first ContentValues is sent; it is read before the try, so a call with no arguments
     * throws to the caller. The result is the response body with each line followed by "\n",
     * "ERROR" for a status other than 200, or null for an empty body or any exception.
     */
    public static String postMultipart(ContentValues... data) {
        String line;
        String result=null;
        ContentValues args =  data[0];
        HttpURLConnection urlConnection = null;
        BufferedReader reader=null;
        FileInputStream fstream = null;
                try {
                    URL url = new URL(serverUrl());

                    boolean hasImage=false;
                    // Each part begins with "--*****" on its own line, and the body ends with
                    // "--*****--".
                    String boundary = "*****";
                    File imageFile = null;
                    StringBuilder postData = new StringBuilder();
                    for (Map.Entry<String, Object> s : args.valueSet()) {
                        String key = s.getKey();
                        String value = String.valueOf(s.getValue());
                        postData.append("Content-Disposition: form-data; name=\"");
                        if (key.equals("image")) {
                            hasImage=true;
                            imageFile = new File(String.valueOf(s.getValue()));
                        } else {
                            postData.append(key + "\"\r\n" + value);
                            postData.append("\r\n");
                            postData.append("--" + boundary + "\r\n");
                        }
                    }
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Both timeouts are 90000 ms, so a stalled server holds the calling thread for
                    // up to 90 seconds per wait.
                    urlConnection.setReadTimeout(90000);
                    urlConnection.setConnectTimeout(90000);
                    urlConnection.setUseCaches(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Accept-Encoding", "");
                    urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
                    urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    OutputStream os = urlConnection.getOutputStream();
                    DataOutputStream dos = new DataOutputStream(os);
                    // Each field other than "image" becomes its own part; for example tag=x is
                    // written as "--*****\r\n", then "Content-Disposition: form-data;
                    // name=\"tag\"\r\n\r\nx\r\n".
                    for (Map.Entry<String, Object> s : args.valueSet()) {
                        String key = s.getKey();
                        String value = String.valueOf(s.getValue());
                        if (!key.equals("image")) {
                            dos.writeBytes("--" + boundary + "\r\n");
                            dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + value + "\r\n");
                        } else {
                            hasImage=true;
                            imageFile = new File(String.valueOf(s.getValue()));
                        }
                    }
                    // The file part always comes after all text fields, and its filename is the
                    // last segment of the stored path.
                    if (hasImage) {
                        dos.writeBytes("--" + boundary + "\r\n");
                        dos.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\"" + imageFile.getName() + "\"" + "\r\n");
                        dos.writeBytes("\r\n");

                        fstream = new FileInputStream(imageFile);
                        // Reads in chunks of at most 1048576 bytes, sized from what is still
                        // available; for a 2500000-byte file the chunks are 1048576, 1048576 and
                        // 402848, after which a zero-length read returns 0 and ends the loop.
                        int bufferSize = Math.min(fstream.available(), 1048576);
                        byte[] buffer = new byte[bufferSize];

                        int bytesRead = fstream.read(buffer, 0, bufferSize);

                        while (bytesRead > 0) {
                            dos.write(buffer, 0, bytesRead);
                            bufferSize = Math.min(fstream.available(), 1048576);
                            bytesRead = fstream.read(buffer, 0, bufferSize);
                        }
                        dos.writeBytes("\r\n");
                        fstream.close();
                    }
                    dos.writeBytes("--" + boundary + "--" + "\r\n");
                    dos.flush();
                    dos.close();
                    os.close();

                    int responseCode = urlConnection.getResponseCode();

                    // The return statements inside this branch still run the finally block, so the
                    // connection and streams are closed on every path.
                    if (responseCode==200) {

                        InputStream inputStream = urlConnection.getInputStream();
                        // Read the input stream into a String
                        StringBuffer buffer = new StringBuffer();
                        if (inputStream == null) {
                            // Nothing to do.
                            return null;
                        } else {
                            reader = new BufferedReader(new InputStreamReader(inputStream));


                            while ((line = reader.readLine()) != null) {
                                buffer.append(line + "\n");
                            }

                            if (buffer.length() == 0) {
                                // Stream was empty.  No point in parsing.
                                return null;
                            } else {
                                result = buffer.toString();
                            }
                        }
                    } else {
                        result = "ERROR";
                    }

                } catch (IOException ioe) {
                    ioe.printStackTrace();

                } catch (Exception e) {

                } finally {
                    // Close failures are ignored so that cleanup never replaces the result.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fstream != null) {
                        try {
                            fstream.close();
                        } catch (IOException e) {
                        }
                    }
                }
                return result;

    }
}
