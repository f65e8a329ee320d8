/*
 * Sends one form as a multipart POST on a background thread and hands the server's reply to the
 * Context that created the task. The constructor binds that Context as the listener.
 * doInBackground passes the first ContentValues to postMultipart, which writes every plain field
 * and then, if an "image" key was seen, the file at that path. onPostExecute delivers the returned
 * string on the main thread.
 */
package projects.fahad.com.bingo.request;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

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

import projects.fahad.com.bingo.ResponseListener;

public final class UploadTask extends AsyncTask {
    public ResponseListener listener;
    public Context context;
    private static String boundary =  "*****";
    /**
     * Read once when the class is initialised, so every task posts to the same address.
     */
    private static String urlString = MultipartRequest.serverUrl();


    /**
     * The Context must implement ResponseListener; otherwise the cast throws ClassCastException
     * and the task is never built.
     */
    public final void attach(Context context) {
        this.context = context;
        listener = (ResponseListener) context;
    }

    public UploadTask(Context context) {
        attach(context);
    }


    /**
     * Returns the body of a 200 reply with each line ended by a newline, "ERROR" for any other
     * status, and null for no arguments, an empty body or any exception.
     */
    private static String postMultipart(ContentValues... params) {
        URL url;
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        FileInputStream fileInputStream = null;

        String response = null;

        try {
            if (params.length==0)  return null;
            ContentValues args = params[0];
            url = new URL(urlString);
            StringBuilder postData = new StringBuilder();
            File source = null;
            boolean isfile=false;
            for (Map.Entry<String, Object> entry : args.valueSet()) {
                String name = entry.getKey();
                String value = String.valueOf(entry.getValue());

                postData.append("Content-Disposition: form-data; name=\"");
                if (name == "image") {
                    isfile = true;
                    source = new File(String.valueOf(entry.getValue()));
                } else {
                    postData.append(name + "\"\r\n" + value);
                    postData.append("\r\n");
                    postData.append("--" + boundary + "\r\n");
                }
            }

            // Both timeouts are 90 seconds; output must be enabled before getOutputStream for the
            // request body to be sent.
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(90000);
            connection.setConnectTimeout(90000);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            OutputStream outputStream = connection.getOutputStream();
            DataOutputStream outputStreamWriter = new DataOutputStream(outputStream);

            // Each plain field becomes its own part: a boundary line, a header naming the field, a
            // blank line, then the value; an "image" entry only records the file path to send
            // after all plain fields.
            for (Map.Entry<String, Object> entry : args.valueSet()) {
                String name = entry.getKey();
                String value = String.valueOf(entry.getValue());
                if (name == "image") {
                    source = new File(String.valueOf(entry.getValue()));
                    isfile=true;
                } else {
                    outputStreamWriter.writeBytes("--" + boundary + "\r\n");
                    outputStreamWriter.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n");

                }
            }
            // The file part always comes last and is named "image" with a fixed file name,
            // whatever the source path is.
            if (isfile) {

                outputStreamWriter.writeBytes("--" + boundary + "\r\n");
                outputStreamWriter.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\"profile_picture\"" + "\r\n");
                outputStreamWriter.writeBytes("\r\n");

                fileInputStream = new FileInputStream(source);

                // The buffer is sized from what available() reports, capped at 1 MiB; a 300 KB
                // file gets a 300 KB buffer and is copied in one pass, and the loop ends when read
                // returns 0 or -1.
                int bufferSize = Math.min( fileInputStream.available(), 1024 * 1024 );
                byte[] buffer = new byte[ bufferSize ];

                for( int bytesRead = fileInputStream.read( buffer, 0, bufferSize ); bytesRead > 0; bytesRead = fileInputStream.read( buffer, 0, bufferSize ) ) {
                    outputStreamWriter.write(buffer, 0, bytesRead);
                    bufferSize = Math.min( fileInputStream.available(), 1024 * 1024 );
                }

                outputStreamWriter.writeBytes("\r\n");
            }
            // The closing boundary with its trailing dashes ends the body; the streams are closed
            // before getResponseCode so the request is complete when the status is read.
            outputStreamWriter.writeBytes("--" + boundary + "--" + "\r\n");
            outputStreamWriter.flush();

            outputStreamWriter.close();
            outputStream.close();


            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                InputStream inputStream = connection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) {
                    // Nothing to do.
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                line = reader.readLine();
                while (line != null) {

                    buffer.append(line + "\n");
                    line = reader.readLine();
                }
                if (buffer.length() == 0) {
                    // Stream was empty. No point in parsing.
                    return null;
                }
                response = buffer.toString();
            } else {
                response = "ERROR";
            }
            // The result is only returned after a six-second pause on the background thread; an
            // interrupt here falls to the catch below and yields null.
            Thread.sleep(6000);
            return response;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
        } catch (Exception e) {

        } finally {
            // Runs on every exit, including the early returns inside try, releasing the connection
            // and any open reader or file stream.
            if (connection != null) {
                connection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (final IOException e) {
                }
            }
        }
        return null;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // result comes from postMultipart, so it is either a String or null.
        String text = (String) result;
        try {
            super.onPostExecute(text);
            // If the listener throws, it is called a second time with null.
            listener.onResponse(text);
        }
        catch (Exception e)
        {
            listener.onResponse(null);
        }


    }

    /**
     * Only params[0] is used by postMultipart; any extra arguments are ignored.
     */
    @Override
    protected final Object doInBackground(Object[] params) { return postMultipart((ContentValues[])params);
    }
}
