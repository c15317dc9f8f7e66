/*
 * Tracks the device location as a JobService, sends a logged-in driver's position to the server,
 * and broadcasts a local intent for each fix. The static startLocationService schedules the job
 * (or starts a plain service) only when a location permission is granted and a provider is
 * enabled. onCreate calls startLocationClient at once, and onStartJob posts it again after 3
 * seconds. On API 30 and later, that method reads the last location and registers a fused-provider
 * callback. On older releases it connects a GoogleApiClient, and onConnected then registers
 * updates. Every fix ends in onLocationChanged, which updates the static userLocation that other
 * code reads through getMyLocation, connStatus and isRunning.
 */
package com.talmeza.android.utils.geo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.solviren.android.commoncore.log.L;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.network.Success;
import com.talmeza.android.tracking.EventUtils;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

import org.joda.time.DateTime;

@SuppressLint("SpecifyJobSchedulerIdRange")
public class RwLocationService extends JobService implements LocationListener,
                                                            GoogleApiClient.ConnectionCallbacks,
                                                            GoogleApiClient.OnConnectionFailedListener
{

  /**
   * Connection state kept in the static connStatus: Connecting before a GoogleApiClient connect,
   * Connected in onConnected, Suspended or Failed from the client callbacks, and Failed also when
   * the fused client finds no location twice or reports a failure.
   */
  public enum ConnStatus
  {
    Disconnected,
    Connecting,
    Connected,
    Failed,
    Suspended
  }

  private static final String TAG = "RwLocationService";
  /**
   * The same id is used to schedule and to cancel, so stopLocationService and onLocationChanged
   * cancel exactly the job that startLocationService scheduled.
   */
  private static final int JOB_ID = 1;
  /**
   * Chooses between JobScheduler and a plain started service; nothing in this class assigns it, so
   * the job path is the one taken.
   */
  private static boolean useJob = true;

  /**
   * Latitude and longitude, rounded to four decimals, of the last ping the server accepted; both
   * start at 0, and a new fix equal to them is not sent again.
   */
  static double lastLatFix;
  static double lastLngFix;

  public static JobScheduler mJobScheduler;

  private GoogleApiClient mGoogleApiClient; // service for FusedLocationProviderApi
  private LocationRequest locationRequest;

  public static ConnStatus connStatus = RwLocationService.ConnStatus.Disconnected;
  /**
   * Latest known location, written by the fused callbacks, tryGetLocation and onLocationChanged,
   * and returned by getMyLocation.
   */
  public static Location userLocation = null;
  /**
   * When non-null, a fix within 5 metres of it sets the hit-target preference, which lets
   * shouldStopTracking end background tracking.
   */
  public static Location targetLoc = null;
  /**
   * Set in onCreate so the static getMyLocation can reach this instance's GoogleApiClient.
   */
  public static RwLocationService current = null;
  /**
   * Stops startLocationService from scheduling again; it is set true only in onConnected and
   * cleared by stopLocationService and onDestroy.
   */
  public static boolean isRunning = false;
  public static boolean isLbsEnabled = false;
  /**
   * Incremented once per onConnected attempt; retryConnection stops the service once it passes 3,
   * so at most four attempts run.
   */
  private int connTry = 0;

  private FusedLocationProviderClient mLocationClient;
  private LocationRequest newLocationRequest;
  private LocationCallback mLocationCallback;

  private Location lastLocation;
  /**
   * Lets the API 30+ path retry once when the last location is null; a second null marks the
   * status Failed and stops the service.
   */
  public static boolean isRetrying = false;

  /**
   * Returns the cached userLocation and, only when it is null, asks the current instance's
   * GoogleApiClient for its last location; any exception leaves the result as it was.
   */
  public static Location getMyLocation()
  {
    if (userLocation == null)
    {
      try
      {
        if(ContextCompat.checkSelfPermission(RwApp.current,
            android.Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED)
        {
          ContextCompat.checkSelfPermission(
              RwApp.current,
              android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // Without a running instance or client, as on the API 30+ path, which builds no
        // GoogleApiClient, the cached value is returned, possibly null.
        if (current != null && current.mGoogleApiClient != null)
          userLocation = LocationServices.FusedLocationApi.getLastLocation(current.mGoogleApiClient);

      } catch (Exception ex) {}
    }

    return userLocation;
  }

  public static boolean isGpsAuthorized()
  {
    boolean hasCoarseLoc = RwAppUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    boolean hasPreciseLoc = RwAppUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);

    // Either coarse or fine permission is enough to count as authorized.
    boolean result = hasCoarseLoc || hasPreciseLoc;

    return result;
  }

  /**
   * Returns true when the GPS or network provider is enabled; a failure to get the LocationManager
   * is logged and yields false. isLbsEnabled is only ever set to true here.
   */
  public static boolean isGpsEnabled()
  {
    boolean result = false;

    try
    {
      LocationManager lm = (LocationManager)RwApp.current.
          getSystemService(Context.LOCATION_SERVICE);

      if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
              lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
      {
        isLbsEnabled = true;
        result = true;
      }
    }
    catch (Exception ex)
    {
      // no location services available
      RwLog.log(TAG, "error starting Location Manager", ex, 1);
    }

    return result;
  }

  /**
   * Tracking may stop only while the app is in the background, and then only once the stored GPS
   * timeout has passed or the navigation target was reached.
   */
  private static boolean shouldStopTracking()
  {
    return !RwApp.isAppForeground &&
        (new DateTime().isAfter(RwPrefUtils.getGpsTimeout()) || RwPrefUtils.getHitNavTarget());
  }

    /**
     * Starts nothing and logs the reason unless a permission is granted and a provider is enabled.
     * On the job path, it schedules only while isRunning is false, and the job requires some
     * network connection.
     */
    public static void startLocationService()
    {
      if (isGpsAuthorized())
      {
        if (isGpsEnabled())
        {
          try {
              if (useJob) {
                  if (!isRunning) {
                    mJobScheduler = (JobScheduler) RwApp.current.getSystemService(JOB_SCHEDULER_SERVICE);
                    ComponentName componentName = new ComponentName(
                        RwApp.current.getPackageName(),
                        RwLocationService.class.getName());

                    JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, componentName);
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    // Scheduling with an id already in use replaces the pending job that has that
                    // id.
                    mJobScheduler.schedule(builder.build());
                }
              }
              else
              {
                Intent intent = new Intent(RwApp.current, RwLocationService.class);
                intent.setAction("com.talmeza.android.data.RwConstants.ACTION_PingRequest");
                RwApp.current.startService(intent);
              }
          } catch (Exception ex) {
            RwLog.log(TAG, "startLocationService", ex, 1);
          }
        }
        else
        {
          RwLog.log(TAG, "startLocationService: GPS is disabled", 2);
        }
      }
      else
      {
        RwLog.log(TAG, "startLocationService: NO GPS Permission", 2);
      }
    }

    /**
     * A driver keeps tracking until shouldStopTracking allows a stop, while any other user stops
     * at once.
     */
    public static void stopLocationService()
    {
      boolean isDriver = RwApp.current.isDriver();
      boolean isTimeOut = shouldStopTracking();

      if (isDriver && !isTimeOut)
        return;

      if (useJob)
      {
        mJobScheduler = (JobScheduler) RwApp.current.getSystemService(JOB_SCHEDULER_SERVICE);
        if (mJobScheduler != null)
          mJobScheduler.cancel(JOB_ID);
      }
      else
      {
        Intent intent = new Intent(RwApp.current, RwLocationService.class);
        intent.setAction("com.talmeza.android.data.RwConstants.ACTION_PingRequest");
        RwApp.current.stopService(intent);
      }
      // Cleared so a later startLocationService call may schedule the job again.
      isRunning = false;
    }

    // failsafe
    private void retryConnection(final Bundle bundle)
    {
      if (connTry <= 3)
      {
        Runnable runnable = new Runnable()
        {
          public void run()
          {
            onConnected(bundle);
          }
        };
        handler.postDelayed(runnable, 1000 * 3);
      }
      else
      {
        stopSelf();
      }


    }

    /**
     * Takes the fused API's last location first; with fine permission and no result, it falls back
     * to the network provider's last fix and then the GPS provider's. Returns true when
     * userLocation ends non-null, which includes an older value left in place when a lookup throws
     * before assigning.
     */
    private Boolean tryGetLocation()
    {
      Boolean result = false;

      try
      {
        boolean hasCoarseLoc = RwAppUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean hasPreciseLoc = RwAppUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);

        if (hasCoarseLoc || hasPreciseLoc)
        {
          userLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (RwAppUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && userLocation == null)
        {
          LocationManager manager = (LocationManager) getSystemService(this.LOCATION_SERVICE);
          // fall back to the network provider first, then GPS
          userLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
          if (userLocation == null)
          {
            userLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
          }
        }
      }
    } catch (SecurityException sx) {
        // location permissions missing
        RwLog.log(TAG, "fail to request location update, ignore", sx, 1);
      }
      catch (Exception ex)
      {
        RwLog.log(TAG, "Fail to request location update, ignore", ex, 1);
      }

      if (userLocation != null)
        result = true;

      return result;
    }

  /**
   * START_STICKY asks the system to recreate the service after killing it when it runs as a plain
   * started service.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    super.onStartCommand(paramIntent, paramInt1, paramInt2);

    return START_STICKY;
  }

  /**
   * Posts startLocationClient after 3 seconds and returns true, which tells the system the job's
   * work goes on after this method returns.
   */
  @Override
  public boolean onStartJob(JobParameters params)
  {
    Runnable runnable = new Runnable()
    {
      public void run()
      {
        startLocationClient();
      }
    };
    handler.postDelayed(runnable, 1000 * 3);

    return true;
  }

  /**
   * Returning false asks the system not to reschedule the job after stopping it.
   */
  @Override
  public boolean onStopJob(JobParameters params)
  {
    return false;
  }

  /**
   * Starts the client immediately; the job start later posts another call, and
   * startLocationClient's own checks keep a second call from duplicating a connection or callback.
   */
  @Override
  public void onCreate()
  {
    current = this;
    startLocationClient();
  }

  /**
   * Built with the no-argument constructor, so it is bound to the looper of the thread that
   * creates the service; both the start delay and the retries run there.
   */
  final Handler handler = new Handler();

  /**
   * Needs a permission and an enabled provider, and otherwise only logs or does nothing. On API 30
   * and later it reads the last location and registers a callback. On older releases it connects a
   * GoogleApiClient and leaves registering updates to onConnected.
   */
  public void startLocationClient()
  {
    boolean hasCoarseLoc = RwAppUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    boolean hasPreciselLoc = RwAppUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);

    // Either coarse or fine permission is enough here. With neither, this only logs and starts no
    // location updates.
    if (!hasCoarseLoc && !hasPreciselLoc)
    {
      RwLog.log(TAG, "startLocationClient: NO GPS Permission", 1);
    }
    else
    {
      if (isGpsEnabled())
      {
        try
        {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mLocationClient = LocationServices.getFusedLocationProviderClient(this);

            // With neither permission granted, it asks for fine location with request code 2 and
            // an explanation string, and reads no location.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
              String permissionExplanation =
                  getString(R.string.permExplainContact);

              Activity activity = (Activity) getApplicationContext();
              RwAppUtils.checkPermission(
                  activity, Manifest.permission.ACCESS_FINE_LOCATION,
                  2,
                  permissionExplanation
                  );

            } else {
                // A found last location is handled like any new fix. The first null triggers one
                // delayed retry, while a second null or any failure marks the status Failed and
                // stops the service.
                mLocationClient.getLastLocation()
                    .addOnSuccessListener(
                        location -> {
                          if (location != null) {
                            userLocation = location;
                            lastLocation = location;
                            onLocationChanged(location);
                          } else if (!isRetrying) {
                            isRetrying = true;
                            retryConnection(new Bundle());
                          } else {
                            RwLog.log(TAG,
                                "Tried again and retried for API >= 30, but failed",
                                1);
                            connStatus = RwLocationService.ConnStatus.Failed;
                            stopSelf();
                          }
                        })
                    .addOnFailureListener(
                        e -> {
                          connStatus = RwLocationService.ConnStatus.Failed;
                          stopSelf();
                        });

                // Balanced accuracy, normally one update per 60 seconds and at most one per 15
                // seconds, delivered only after moving at least 10 metres.
                newLocationRequest = LocationRequest.create();
                newLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                newLocationRequest.setInterval(60 * 1000);
                newLocationRequest.setFastestInterval(15 * 1000);
                newLocationRequest.setSmallestDisplacement(10.0f);

                // The earlier callback is removed first, so a repeated call does not leave two
                // callbacks delivering the same fixes.
                if (mLocationCallback != null)
                  mLocationClient.removeLocationUpdates(mLocationCallback);
                mLocationCallback =
                    new LocationCallback() {
                      @Override
                      public void onLocationResult(LocationResult locationResult) {
                        // One result can batch several locations; each passes through
                        // onLocationChanged in order, so the newest ends up in userLocation.
                        for (Location location : locationResult.getLocations()) {

                          onLocationChanged(location);
                        }
                      }
                    };
                // Looper.myLooper delivers the callbacks on the looper of the thread making this
                // call.
                mLocationClient.requestLocationUpdates(
                    newLocationRequest, mLocationCallback, Looper.myLooper());

            }
          }
          else {
            L.d("RwLocationService", "Doing in the old way");
            // Because && binds tighter than ||, a new client is built only when none exists, or
            // when the existing one is neither connected nor already connecting, so a call during
            // a pending connect starts no second one.
            if (mGoogleApiClient == null
                || !mGoogleApiClient.isConnected() && connStatus != RwLocationService.ConnStatus.Connecting) {
                connStatus = RwLocationService.ConnStatus.Connecting;

                mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
                mGoogleApiClient.connect();
            }
          }
        }
        catch (Exception ex)
        {
          RwLog.log(TAG, "startLocationClient", ex, 0);
        }
      }
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    isRunning = false;

    if (mLocationClient != null && mLocationCallback != null)
    {
      mLocationClient.removeLocationUpdates(mLocationCallback);
      mLocationCallback = null;
    }

    if (mGoogleApiClient != null)
    {
      mGoogleApiClient.disconnect();
      mGoogleApiClient = null;
    }
  }


  /**
   * Runs when the GoogleApiClient connects and again from retryConnection. It registers this
   * service for updates with the same settings as the newer path, then passes any location already
   * known to onLocationChanged. A failure in that step goes to retryConnection, and any other
   * failure logs and stops the service.
   */
  @Override
  public void onConnected(Bundle bundle)
  {
    try
    {
      isRunning = true;
      connStatus = RwLocationService.ConnStatus.Connected;
      locationRequest = LocationRequest.create();
      locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
      // 60 seconds, in milliseconds
      locationRequest.setInterval(60 * 1000);
      // 15 seconds, in milliseconds
      locationRequest.setFastestInterval(1000 * 15);

      locationRequest.setSmallestDisplacement(10.0f);


      // Counted before the request, so every attempt, whether it fails or not, moves toward
      // retryConnection's limit.
      connTry++;
      try {
        LocationServices.FusedLocationApi.requestLocationUpdates(
            mGoogleApiClient, locationRequest, this);

          if (tryGetLocation())
            onLocationChanged(userLocation);

      } catch (SecurityException sx) {
        // location permissions missing
        retryConnection(bundle);
      }
      catch (Exception ex)
      {
        retryConnection(bundle);
      }

    }
    catch (Exception ex)
    {
      RwLog.log(TAG, "onConnected", ex, 0);
      stopSelf();
    }
  }

  @Override
  public void onConnectionSuspended(int i)
  {
    // Only records the state; no updates are registered again here.
    connStatus = RwLocationService.ConnStatus.Suspended;
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult)
  {
    // A failed connection ends the service, and no retry is attempted from here.
    connStatus = RwLocationService.ConnStatus.Failed;
    connectionResult.hasResolution();
    stopSelf();
  }

  /**
   * Handles every fix from both paths. It stores the fix, checks the navigation target, and then
   * either stops tracking or sends a ping for a logged-in driver, before broadcasting in either
   * case.
   */
  @Override
  public void onLocationChanged(Location loc)
  {
    loc.hasBearing();
    loc.hasSpeed();

    userLocation = loc;
    // distanceTo returns metres, so the target counts as reached within 5 metres.
    if (targetLoc != null && userLocation.distanceTo(targetLoc) <= 5.0)
    {
      RwPrefUtils.setHitNavTarget(true);
    }

    if (shouldStopTracking())
    {
      // Both the job, by its id, and the service are stopped, so the scheduler does not run this
      // job again.
      mJobScheduler = (JobScheduler)RwApp.current.getSystemService(JOB_SCHEDULER_SERVICE);
      if (mJobScheduler != null)
        mJobScheduler.cancel(JOB_ID);
      stopSelf();
    }
    else if (RwApp.current.loginStatusManager.getCurrentLoginStatus().isEffectivelyLoggedIn())
    {
      if (RwApp.current.isDriver())
      {
        double lat = 0;
        double lng = 0;

        // A fix with either coordinate exactly 0 is not sent. The others are rounded to four
        // decimals, for example 52.520087 to 52.5201, a step of about 11 metres of latitude.
        if (userLocation != null && (userLocation.getLatitude() != 0 && userLocation.getLongitude() != 0))
        {
          lat = RwTextUtils.round(userLocation.getLatitude(), 4);
          lng = RwTextUtils.round(userLocation.getLongitude(), 4);
        }
        if (lat != 0 && lng != 0)
        {
          // A ping is sent when latitude or longitude differs from the last successful ping.
          if (lat != lastLatFix || lng != lastLngFix) {
            // Copied into effectively final locals so the request and response lambdas can capture
            // them.
            final double finalLat = lat, finalLng = lng;
            RwApp.current.loginStatusManager.<kotlin.Unit>performAuthorizedRequest(

                // Request - driver ping
                (userName, apiHelper, callback) -> {
                    apiHelper.driverPingAsync(userName,
                        RwPrefUtils.getUserId().toString(), finalLat, finalLng, callback::onResponse);
                  },
                    (driverPingResponse) -> {
                  // Callback for the ping response.
                  if ( driverPingResponse instanceof Success) {
                    // Only a Success response records the position, so after a failed ping the
                    // same rounded position is sent again on the next fix.
                    lastLatFix = finalLat;
                    lastLngFix = finalLng;
                  } else {
                    // Any other response is cast to the network Error type, and its info is
                    // reported as a failed-ping event.
                    EventUtils.Companion.reportServiceError(
                            RwEventData.RwEventAction.PING_REQUEST_FAILED,
                            ((com.talmeza.android.network.Error) driverPingResponse).getInfo());
                  }
                });
          }
        }
      }
    }

    // Sent after both the stop and the ping branch, so local listeners hear of every fix,
    // including the one that ends tracking.
    Intent intent = new Intent("com.talmeza.android.data.RwConstants.ACTION_LocationChanged");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

}
