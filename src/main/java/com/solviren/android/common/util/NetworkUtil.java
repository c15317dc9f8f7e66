package com.solviren.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.solviren.android.commoncore.util.ParamUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility methods for network state and authorization headers.
 */
public class NetworkUtil {

    // Constants
    private static final String HTTP_AUTHORIZATION_HEADER = "Authorization";
    private static final String HTTP_BASIC_PREFIX = "Basic ";
    private static final String HTTP_BEARER_PREFIX = "Bearer ";

    /**
     * Returns information about the currently active default data network. This may return
     * <code>null</code> when there is no default network.
     * 
     * @param context
     * @return null if there is no default network.
     */
    public static NetworkInfo activeNetworkInfo(Context context) {
        return connectivityManager(context).getActiveNetworkInfo();
    }

    public static Map<String, String> buildBasicAuthorizationHeaders(Map<String, String> headers,
                                                               String apiRequestKey,
                                                               String apiRequestSecret) {
        ParamUtil.validateParamsNotNull(headers, apiRequestKey, apiRequestSecret);
        // The caller's map is copied and never modified; any Authorization entry already in it is
        // replaced in the copy.
        Map<String, String> withAuthorizationHeaders = new HashMap<>(headers);
        // The credentials are joined with a colon and Base64 encoded. For example, key "a" and
        // secret "b" give "a:b", which encodes to "YTpi", so the value starts with "Basic YTpi".
        withAuthorizationHeaders.put(HTTP_AUTHORIZATION_HEADER, HTTP_BASIC_PREFIX +
                Base64.encodeToString((apiRequestKey + ":" + apiRequestSecret).getBytes(), Base64.NO_WRAP));
        return withAuthorizationHeaders;
    }

    public static Map<String, String> buildBearerAuthorizationHeaders(Map<String, String> headers,
                                                               String token) {
        ParamUtil.validateParamsNotNull(headers, token);
        Map<String, String> withAuthorizationHeaders = new HashMap<>(headers);
        withAuthorizationHeaders.put(HTTP_AUTHORIZATION_HEADER, HTTP_BEARER_PREFIX +
                token);
        return withAuthorizationHeaders;
    }

    public static ConnectivityManager connectivityManager(Context context) {
        return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isMobileNetwork(NetworkInfo networkInfo) {
        // A null NetworkInfo counts as not mobile.
        return isNetworkInfoValid(networkInfo) && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Success indicates if the current network is a mobile network and in the process of connecting
     * or is connected.
     * 
     * @param context
     * @return the result
     */
    public static boolean isMobileNetworkConnectedOrConnecting(@NonNull final Context context) {
        ParamUtil.validateParamNotNull(context);
        NetworkInfo networkInfo = activeNetworkInfo(context);
        // A null active network returns false because the first check fails.
        return isNetworkConnectedOrConnecting(networkInfo) && isMobileNetwork(networkInfo);
    }

    public static boolean isNetworkConnected(NetworkInfo networkInfo) {
        return isNetworkInfoValid(networkInfo) && networkInfo.isConnected();
    }

    public static boolean isNetworkConnectedOrConnecting(@NonNull final Context context) {
        ParamUtil.validateParamNotNull(context);
        return isNetworkConnectedOrConnecting(activeNetworkInfo(context));
    }

    /**
     * Success indicates if the current network is not a mobile network and connected.
     * 
     * @param context
     * @return the result
     */
    public static boolean isNonMobileNetworkConnected(@NonNull final Context context) {
        ParamUtil.validateParamNotNull(context);
        NetworkInfo networkInfo = activeNetworkInfo(context);
        // The connected check comes first, so having no network at all returns false rather than
        // passing as "not mobile".
        return isNetworkConnected(networkInfo) && !isMobileNetwork(networkInfo);
    }

    public static boolean isNetworkConnectedOrConnecting(NetworkInfo networkInfo) {
        return isNetworkInfoValid(networkInfo) && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Only null is rejected; the NetworkInfo's state is not looked at here.
     */
    public static boolean isNetworkInfoValid(NetworkInfo networkInfo) {
        return networkInfo != null;
    }
}
