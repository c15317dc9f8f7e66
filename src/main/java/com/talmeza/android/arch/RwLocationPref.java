/*
 * A dialog preference that lets the user type an address or coordinates, then tap a locate button
 * to turn the text into a position. onBindDialogView wires up the dialog's views. onClick passes
 * the text through resolveValue, which formats coordinates or, for empty input, falls back to the
 * app's last known location. It then either shows the parsed coordinates and keeps them in
 * latitude and longitude, or starts a geocode of the address. The string value is stored through
 * persistValue and carried across instance state by the nested SavedState parcel.
 */
package com.talmeza.android.arch;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.data.AddressResolver;

/**
 * Custom preference for accepting text input.  Does some determination of
 * whether value is looking like an address or a lat/lng.
 */
public class RwLocationPref extends DialogPreference implements View.OnClickListener {

  /**
   * These views exist only after onBindDialogView has run for the current dialog.
   */
  TextView coordsView;
  EditText addressField;
  ImageView locateButton;

  LocationReceiver locationReceiver;
  Context context;
  /**
   * Set only when a locate tap yields text that AddressResolver recognises as a lat/lng.
   */
  double latitude;
  double longitude;
  /**
   * Once true, onClick ignores further taps on the locate button.
   */
  boolean geocodeFailed;

  public RwLocationPref(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Kept because resolveValue casts it to Activity, so the preference must be inflated with an
    // Activity context.
    this.context = context;
  }
  
  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);

    // The dialog layout must contain these three ids; a missing locate button makes the listener
    // call below throw.
    coordsView = (TextView)view.findViewById(R.id.txtCoords);
    addressField = (EditText)view.findViewById(R.id.txtAddress);
    locateButton = (ImageView)view.findViewById(R.id.imgLocate);

    locateButton.setOnClickListener(this);
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);

    // Detaches any location receiver so no broadcast reaches a closed dialog.
    if (this.locationReceiver != null)
      LocalBroadcastManager.getInstance(context).unregisterReceiver(this.locationReceiver);

  }

  @Override
  protected Object onGetDefaultValue(TypedArray array, int index) {
    // The XML default is read as a string because the preference persists a string.
    return array.getString(index);
  }

  /**
   * Null or empty values are skipped, so the previously persisted string survives; notifyChanged
   * lets the preference refresh its display.
   */
  public void persistValue(String value) {

    try
    {
      // Make sure we're not persisting a null or empty value.
      if (value != null && value.isEmpty() == false) {

        persistString(value);
        notifyChanged();
      }
    }
    catch (Exception ex) { }
  }
  
  @Override
  protected Parcelable onSaveInstanceState()
  {
     Parcelable superState = super.onSaveInstanceState();
     SavedState state = new SavedState(superState);
     // Null when nothing has been persisted yet.
     state.value = getPersistedString(null);
     return state;
  }
  
  @Override
  protected void onRestoreInstanceState(Parcelable state)
  {
     // Exact class comparison, so any other state, including a subclass, goes straight to the
     // superclass.
     if (state == null || !state.getClass().equals(SavedState.class))
     {
        super.onRestoreInstanceState(state);
        return;
     }
  
     SavedState s = (SavedState)state;
     // An empty saved value is ignored by persistValue, leaving the stored string unchanged.
     persistValue(s.value);
     super.onRestoreInstanceState(s.getSuperState());
  }

  private String resolveValue(String address) {

    String resolved = address;
    
    if (AddressResolver.isLatLng(address)) {

      double[] coordinates = AddressResolver.parseLatLng(address);

      resolved = CoordinateFormat.formatDisplay(coordinates[0], coordinates[1]);
    }
    else if (address == null || address.isEmpty()) {

      // addressField is empty.  Use the latest known location, or ask
      // for one if there is none yet

      Location location = RwApp.instance.getLastLocation();
      if (location != null) {
        resolved = CoordinateFormat.formatDisplay(location.getLatitude(), location.getLongitude());
      }
      else {
        // If the context is not an Activity this throws, and onClick's catch swallows it.
        Activity activity = (Activity)context;
        RwApp.instance.requestLocation(null, activity, "RwLocationPref");
        // Null tells onClick to do nothing; the user must tap again once a location is known.
        resolved = null;
      }
    }

    return resolved;
  }

  @Override
  public void onClick(View v) {

    if (v == this.locateButton && this.geocodeFailed == false) {

      try
      {
        // The resolved value is tested again with isLatLng, so a display string is taken as
        // coordinates only if the resolver recognises its format.
        String value = resolveValue(this.addressField.getText().toString());

        if (value != null && value.isEmpty() == false) {

          // If we have a string that looks like a LatLng, stash the
          // results and push it to the TextView
          if (AddressResolver.isLatLng(value)) {

            double[] coordinates = AddressResolver.parseLatLng(value);

            this.latitude = coordinates[0];
            this.longitude = coordinates[1];

            this.coordsView.setText(CoordinateFormat.formatDisplay(this.latitude, this.longitude));
          }
          else {
            // Set before geocoding starts, so this tap is the last one handled while the flag
            // stays set.
            this.geocodeFailed = true;

            // Not a lat/lng; need to geocode the address to get the coordinates.
            AddressResolver.geocode(this.context, value);
          }
        }
      }
      catch (Exception ex) {
      }
    }
  }

  static class SavedState extends BaseSavedState
  {
     int mode;
     int flags;
     String value;

     public static final Parcelable.Creator CREATOR = new SavedStateCreator();

     public SavedState(Parcelable superState)
     {
        super(superState);
     }

     public SavedState(Parcel source)
     {
        super(source);
        // Read order must match writeToParcel: mode, flags, value.
        mode = source.readInt();
        flags = source.readInt();
        value = source.readString();
     }

     @Override
     public void writeToParcel (Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mode);
        // this.flags is needed because the parameter named flags shadows the field.
        dest.writeInt(this.flags);
        dest.writeString(value);
     }
  }
}
