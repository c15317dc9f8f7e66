/*
 * Downloads an image over HTTP and shows it in an ImageView. doInBackground opens a connection,
 * passes the token to the header helper, and on status 200 stores the body bytes and sets
 * _isSuccess. onPostExecute then runs on the UI thread and decodes those bytes into the view. Any
 * other status or exception is logged and leaves the view unchanged.
 */
package com.talmeza.android.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.talmeza.android.utils.RwNetUtils;

import java.net.HttpURLConnection;

public class RwTaskGetImage extends AsyncTask<Void, Void, Void> {
    static final String TAG = "RwTaskGetImage";

    String _surl;
    ImageView _imgView;
    Context _context;
    String _token = null;

    public RwTaskGetImage(Context c, ImageView imgView, String surl, String token)
    {
        _context = c;
        _imgView = imgView;
        _surl = surl;
        _token = token;
    }

    byte[] imgBytes;
    boolean _isSuccess;

    @Override
    protected Void doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try
        {
            conn = RwNetUtils.GetConn60(_surl);
            try
            {
                RwNetUtils.setGetHeaders(conn, _token);
                RwNetUtils.toCurlRequest(conn, null);

                int httpStatus = RwNetUtils.getHttpStatus(conn);
                switch (httpStatus){
                    case HttpURLConnection.HTTP_OK:
                        imgBytes = RwNetUtils.getByteResponse(conn);
                        // A null body leaves _isSuccess false, so onPostExecute does nothing.
                        if (imgBytes != null){
                            _isSuccess = true;
                        }
                        break;
                    default:
                        RwLog.log(TAG, _surl +" \n"+ httpStatus, 1);
                        break;
                }
            }
            catch (Exception errNet)
            {
                RwLog.log(TAG, _surl, errNet, 0);
            }
        }
        catch (Exception err)
        {
            RwLog.log(TAG, _surl, err, 0);
        }
        finally {
            // Disconnecting in finally releases the connection on success, error status and
            // exceptions alike.
            if (conn != null){conn.disconnect();}
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (_isSuccess && imgBytes != null) {
            // decodeByteArray returns null for bytes it cannot decode, which clears the view's
            // image.
            Bitmap bmp = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
            _imgView.setImageBitmap(bmp);
        }
    }

}
