/*
 * Wraps HttpURLConnection to send multipart/form-data uploads, fetch response text and download
 * files, and it owns an optional ProgressDialog. An upload must run in order. First createConn
 * opens the connection and its output stream. Then setUploadParam, setUploadImageJpeg and
 * setUploadText each write one boundary-framed part. Finally flushConn writes the closing
 * boundary, sends the body, returns the response text and clears the state. Because mConn,
 * mBoundary and mDOS are shared across these calls, one instance holds at most one upload at a
 * time. getResponse and downloadFile open their own connections and use none of that state.
 */
package com.ixveza.insta3d;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FnGWHttpRURLConnection
{
    private final String TAGDEBUG = "Avatar3D =====";
    private final String TAGSERVERMSG = "Server Said =====";

    private final String DEFAULTTITLE = "Data Processing";
    private final String DEFAULTMSG = "Please Waiting...";

    /**
     * Each part starts with "--" plus the boundary plus CRLF, and the body ends with "--" plus the
     * boundary plus "--" plus CRLF.
     */
    private final String HYPHEN2 = "--";
    private final String END = "\r\n";

    private Context mContext;

    //create Dialog
    private ProgressDialog mProgressDialog;

    //create connection
    private HttpURLConnection mConn;
    private String mBoundary;
    private DataOutputStream mDOS;

    /**
     * The dialog is built here but not shown, and visibility is left to showProgressDialog.
     */
    public FnGWHttpRURLConnection(Context context)
    {
        mContext = null;
        mProgressDialog = null;
        mConn = null;
        mBoundary = null;
        mDOS = null;

        mContext = context;
        createProgressDialog(DEFAULTTITLE, DEFAULTMSG);
    }

    /**
     * After this, showProgressDialog recreates the dialog with the default title and message.
     */
    public void onDestroy()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Any existing dialog is dismissed first, so only one is ever held. The new dialog is not
     * closed by a touch outside it.
     */
    private void createProgressDialog(String title, String msg)
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(msg);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    public void showProgressDialog(boolean beShow)
    {
        if (mProgressDialog == null)
            createProgressDialog(DEFAULTTITLE, DEFAULTMSG);

        // hide() keeps the dialog object for reuse, whereas onDestroy dismisses and drops it.
        if (beShow)
            mProgressDialog.show();
        else
            mProgressDialog.hide();
    }

    public void setTitle(String msg)
    {
        if (mProgressDialog != null)
            mProgressDialog.setTitle(msg);
    }

    public void setMessage(String msg)
    {
        if (mProgressDialog != null)
            mProgressDialog.setMessage(msg);
    }

    /**
     * Returns false without changes while an earlier upload is still open, that is, until
     * flushConn clears mConn. The beGet flag only picks the method string. Output and the
     * multipart Content-Type are set either way.
     */
    public boolean createConn(String url, boolean beGet, String boundary)
            throws MalformedURLException, IOException
    {
        if (mConn != null)
        {
            return false;
        }
        mBoundary = boundary;
        // create connection
        mConn = (HttpURLConnection) (new URL(url)).openConnection();
        mConn.setDoInput(true);
        mConn.setDoOutput(true);
        mConn.setRequestMethod(beGet?"GET":"POST");
        mConn.setRequestProperty("Connection", "Keep-Alive");
        mConn.setRequestProperty("Charset", "UTF-8");
        mConn.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);

        //do flush
        try {
            // Getting the output stream connects, so network errors surface at this point.
            mDOS = new DataOutputStream(mConn.getOutputStream());
        } catch (IOException e) {
            // A connection that could not be opened is not held, so the next createConn runs.
            mConn = null;
            throw e;
        }

        return true;
    }

    /**
     * Writes one text part and does nothing if no connection is held. With boundary "xyz", key
     * "id" and value "7", it writes --xyz, the Content-Disposition line, a blank line, then 7,
     * each ending in CRLF. writeBytes keeps only the low byte of each char.
     */
    public void setUploadParam(String key, String value)
            throws IOException
    {
        if (mConn == null)
            return;
        mDOS.writeBytes(HYPHEN2 + mBoundary + END);
        mDOS.writeBytes("Content-Disposition: form-data; name=\"" + key + "\";" + END);
        mDOS.writeBytes(END);
        mDOS.writeBytes(value);
        mDOS.writeBytes(END);
    }

    public void setUploadImageJpeg(String key, String filepathname, int quality)
            throws IOException
    {
        if (mConn == null)
            return;
        // The part's filename is the text after the last '/'. For example, "/sdcard/a/face.jpg"
        // gives "face.jpg", and a path with no '/' is used whole.
        String[] tmp = filepathname.split("/");
        String filename = tmp[tmp.length-1];

        Q3DGlobals.Log("d", "Upload Jpeg "+filepathname);
        mDOS.writeBytes(HYPHEN2 + mBoundary + END);
        mDOS.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + filename + "\"" + END);
        mDOS.writeBytes("Content-Type: image/jpeg" + END);
        mDOS.writeBytes(END);

        // The file is decoded as RGB_565 and re-encoded as JPEG at the given quality, which runs
        // from 0 to 100. The uploaded bytes are therefore not the file's original bytes.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        FileInputStream fis = new FileInputStream(new File(filepathname));
        Bitmap bitmap = BitmapFactory.decodeStream(fis, null, opts);
        fis.close();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        byte[] buffer = baos.toByteArray();
        mDOS.write(buffer);
        mDOS.writeBytes(END);

        // Frees the bitmap's pixels once the JPEG bytes are already written to the stream.
        bitmap.recycle();
    }

    /**
     * Unlike the JPEG part, the filename header carries the whole path as given. The file's bytes
     * are streamed unchanged in 2048-byte chunks.
     */
    public void setUploadText(String key, String filepathname)
            throws IOException
    {
        if (mConn == null)
            return;

        Q3DGlobals.Log("d", "Upload Text "+filepathname);
        mDOS.writeBytes(HYPHEN2 + mBoundary + END);
        mDOS.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + filepathname + "\"" + END);
        mDOS.writeBytes("Content-Type: text/plain" + END);
        mDOS.writeBytes(END);

        DataInputStream dis = new DataInputStream(new FileInputStream(filepathname));
        try {
            byte[] buffer = new byte[2048];
            int bufferLength = 0;
            while((bufferLength = dis.read(buffer))>0)
                mDOS.write(buffer,0,bufferLength);
            mDOS.writeBytes(END);
        } finally {
            dis.close();
        }
    }

    //do upload and do flush
    public String flushConn()
            throws IOException
    {
        // end boundary
        mDOS.writeBytes(HYPHEN2 + mBoundary + HYPHEN2 + END);
        // Flushing and closing sends the body, and the response is read next. State is cleared
        // whether or not that read succeeds, so the next createConn runs.
        try {
            mDOS.flush();
            mDOS.close();

            return readResponse(mConn);
        } finally {
            mDOS = null;
            mBoundary = null;
            mConn = null;
        }
    }

    /**
     * Opens a fresh connection with default settings, which means a GET, and returns the body
     * text.
     */
    public String getResponse(String url)
            throws MalformedURLException, IOException
    {
        HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
        String result = readResponse(conn);
        return result;
    }

    /**
     * Creates or truncates the file at filepath before any response is read, then copies the body
     * into it in 2048-byte chunks. If the download fails, the file is left empty or partial.
     */
    public void downloadFile(String url, String filepath)
            throws MalformedURLException, IOException
    {
        HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();

        Q3DGlobals.Log("d", "Downloading from Server...");

        FileOutputStream fos =  new FileOutputStream(filepath);
        InputStream is = null;
        try
        {
            byte[] buffer = new byte[2048];
            int bufferLength = 0;
            is = conn.getInputStream();
            while (true)
            {
                bufferLength = is.read(buffer);
                // read returns -1 at end of stream, and a result of 0 is also treated as the end.
                if (bufferLength <= 0)
                    break;
                fos.write(buffer, 0, bufferLength);
            }
        }
        finally
        {
            if (is != null)
                is.close();
            fos.close();
        }
    }

    /**
     * Line breaks are dropped when lines are joined, so a body of "a\nb" comes back as "ab". Each
     * line is also logged as it is read.
     */
    private String readResponse(HttpURLConnection conn)
        throws IOException
    {
        Q3DGlobals.Log("d", "Waiting Server...");
        InputStream is = conn.getInputStream();
        InputStreamReader isr = new InputStreamReader(is, "utf-8");
        BufferedReader br = new BufferedReader(isr);

        String result = "", line = null;
        line = br.readLine();
        while (line != null)
        {
            Log.d(TAGSERVERMSG, line);
            result += line;
            line = br.readLine();
        }
        br.close();
        isr.close();
        is.close();

        return result;
    }
}
