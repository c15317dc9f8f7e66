package com.talmeza.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.talmeza.android.arch.CoordinateFormat;

public class RwGeocodeResult implements Parcelable
{
   public static final Parcelable.Creator CREATOR = new RwGeocodeResultCreator();

   //region internal properties

   public String cachedName;

   //endregion internal properties

   public String address;
   public double latitude;
   public double longitude;
   public String title;
   public boolean resolved;

   //region parcel support

   public RwGeocodeResult() {}

   /**
    * Reads must match writeToParcel's order: cachedName, address, latitude, longitude, then the
    * resolved flag.
    */
   public RwGeocodeResult(Parcel in) {
      this.cachedName = in.readString();
      this.address = in.readString();
      this.latitude = in.readDouble();
      this.longitude = in.readDouble();
      // The boolean travels as an int, 1 for true and 0 for false.
      this.resolved = in.readInt() == 1 ? true : false;
   }

   //endregion parcel support

   public LatLng getLatLng() {
      return new LatLng(latitude, longitude);
   }

   /**
    * Computed once and cached in cachedName, which is also parcelled. A null address gives a null
    * name.
    */
   public String getDisplayName() {

      if (cachedName == null) {

         String addr = address;
         boolean addrIsLatLng = AddressResolver.isLatLng(addr);

         if (addr != null)
         {
            // If the address looks like a LatLng, use it as it is
            if (addrIsLatLng) {
               cachedName = addr;
            }
            else
            {
               // Grab an abbreviated version of the address, limited to 32 chars.
               String abbrvAddr = CoordinateFormat.abbreviate(addr, 32);
               if (abbrvAddr != null) {
                  this.cachedName = abbrvAddr;
               }
            }
         }

         // Finally, whittle to a reasonable size
         if (addr != null && addr.length() > 128) {
            cachedName = addr.substring(0, 128);
         }
      }

      return cachedName;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(cachedName);
      out.writeString(address);
      out.writeDouble(latitude);
      out.writeDouble(longitude);
      out.writeInt(resolved ? 1 : 0);
   }
}
