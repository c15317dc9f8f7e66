/*
 * Decides whether the country of the device's primary locale is in a fixed set of three-letter
 * country codes, and treats an unknown country as a match. The static block fills the set once
 * when the class loads. isInEu(Resources) reads the locale through
 * DeprecationUtil.getPrimaryLocale and scans the set, and the instance form calls it with the
 * Resources passed to get().
 */
package com.solviren.android.common.util;

import android.content.res.Resources;

import androidx.annotation.NonNull;

import com.solviren.android.commoncore.util.ParamUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Detects from the primary locale's country whether the device may be in the EU or a related country or territory.
 */
public class EuUtil {

    /**
     * The codes are upper-case ISO 3166-1 alpha-3, the form Locale.getISO3Country() returns, so
     * the comparison below needs no case folding.
     */
    private static final Collection<String> EU_COUNTRY_CODES;

    static {
        Collection<String> euList = new ArrayList<>();
        euList.add( "AUT" );
        euList.add( "BEL" );
        euList.add( "BGR" );
        euList.add( "HRV" );
        euList.add( "CYP" );
        euList.add( "CZE" );
        euList.add( "DNK" );
        euList.add( "EST" );
        euList.add( "FIN" );
        euList.add( "FRA" );
        euList.add( "DEU" );
        euList.add( "GRC" );
        euList.add( "HUN" );
        euList.add( "IRL" );
        euList.add( "ITA" );
        euList.add( "LVA" );
        euList.add( "LTU" );
        euList.add( "LUX" );
        euList.add( "MLT" );
        euList.add( "NLD" );
        euList.add( "POL" );
        euList.add( "PRT" );
        euList.add( "ROU" );
        euList.add( "SVK" );
        euList.add( "SVN" );
        euList.add( "ESP" );
        euList.add( "SWE" );

        euList.add( "ISL" );
        euList.add( "LIE" );
        euList.add( "NOR" );
        euList.add( "CHE" );
        euList.add( "GBR" );

        euList.add( "GRL" );
        euList.add( "FRO" );
        euList.add( "ALA" );
        euList.add( "GUF" );
        euList.add( "GLP" );
        euList.add( "MTQ" );
        euList.add( "REU" );
        euList.add( "MYT" );
        euList.add( "MAF" );
        euList.add( "BLM" );
        euList.add( "SPM" );
        euList.add( "WLF" );
        euList.add( "PYF" );
        euList.add( "NCL" );
        euList.add( "ATF" );
        euList.add( "BES" );
        euList.add( "CUW" );
        euList.add( "SXM" );
        euList.add( "ABW" );
        euList.add( "AIA" );
        euList.add( "BMU" );
        euList.add( "BVT" );
        euList.add( "IOT" );
        euList.add( "CYM" );
        euList.add( "FLK" );
        euList.add( "GUF" );
        euList.add( "ATF" );
        euList.add( "GIB" );
        euList.add( "GGY" );
        euList.add( "IMN" );
        euList.add( "JEY" );
        euList.add( "MSR" );
        euList.add( "PCN" );
        euList.add( "SHN" );
        euList.add( "SGS" );
        euList.add( "SJM" );
        euList.add( "TCA" );
        euList.add( "VGB" );

        // Wrapped unmodifiable so no caller can change the set after initialisation.
        EU_COUNTRY_CODES = Collections.unmodifiableCollection( euList );
    }

    @NonNull
    private Resources mResources;

    private EuUtil( @NonNull Resources resources ) {
        mResources = resources;
    }

    /**
     * Returns a new instance on every call; nothing is cached.
     */
    public static EuUtil get( @NonNull Resources resources ) {
        ParamUtil.validateParamNotNull( resources );
        return new EuUtil( resources );
    }

    public boolean isInEu() {
        return isInEu( this.mResources );
    }

    public static boolean isInEu( @NonNull Resources resources ) {
        ParamUtil.validateParamNotNull( resources );
        final Locale locale = DeprecationUtil.getPrimaryLocale( resources );

        boolean inEu = false;
        // A locale with no country, such as a language-only locale, yields an empty string here
        // and takes the early true branch.
        String deviceLocale = locale.getISO3Country();

        // If the country cannot be identified, assume the device is in the EU
        if( StringUtils.isEmpty( deviceLocale ) ){
            return true;
        }
        else {
            // Scans linearly with case-sensitive equals; for example, "DEU" matches, while "USA"
            // leaves inEu false.
            for ( String region : EU_COUNTRY_CODES ) {
                if ( region.equals( deviceLocale ) ) {
                    inEu = true;
                    break;
                }
            }

            return inEu;
        }
    }

}
