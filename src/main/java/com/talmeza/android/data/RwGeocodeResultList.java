/*
 * Holds a geocoding query with its list of RwGeocodeResult objects and can tell whether all
 * results describe one place. Parcelling writes source and the result list, so query is not
 * carried and is null in a list rebuilt from a Parcel.
 */
package com.talmeza.android.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RwGeocodeResultList implements Parcelable
{
   public static final Parcelable.Creator CREATOR = new RwGeocodeResultListCreator();

   public String query;
   public List results;
   public String source;

   //region parcel support

   public RwGeocodeResultList() {
      this.results = new ArrayList<RwGeocodeResult>();
   }

   /**
    * Reads in the same order writeToParcel writes: source, then the list.
    */
   public RwGeocodeResultList(Parcel in) {
      this.source = in.readString();

      this.results = new ArrayList<RwGeocodeResult>();
      in.readList(this.results, RwGeocodeResult.class.getClassLoader());
   }

   //endregion parcel support

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(source);
      out.writeList(results);
   }

   //region analyze result cluster

   public RwGeocodeResult getClusterResult() {

      // Picks the first result as representative when every later result lies within 200 metres of
      // it.
      RwGeocodeResult clusterResult = null;
      boolean isCluster = true;
      RwGeocodeResult aResult = null;
      Location prevLocation = null;
      Location curLocation;

      // A null or empty list leaves isCluster true but aResult null, so null is returned.
      if (results != null && results.size() > 0) {

         for (Object item : results) {

            RwGeocodeResult result = (RwGeocodeResult) item;

            // Bail from the loop if things don't look like they're in the same
            // area as the first result
            if (aResult == null)
            {
               aResult = result;

               // Every later result is measured against this first location; it is not moved as
               // the loop advances.
               prevLocation = AddressResolver.toLocation(aResult.latitude, aResult.longitude);
            }
            else {

               curLocation = AddressResolver.toLocation(result.latitude, result.longitude);

               float distMeters = prevLocation.distanceTo(curLocation);

               // Example: results 0 m, 150 m and 250 m from the first give false at the third, so
               // null is returned even though the first two agree.
               if (distMeters > 200f) {
                  isCluster = false;
                  break;
               }
            }
         }
      }

      if (isCluster)
         clusterResult = aResult;

      return clusterResult;
   }

   //endregion analyze result cluster
}
