/*
 * Static string helpers built on Apache Commons StringUtils: blank-aware appending and checks,
 * null-to-empty defaults, null-tolerant equality, accent stripping through a parallel character
 * table, punctuation and whitespace removal by regex, whitespace splitting, title casing, and
 * trimming of any CharSequence. The methods share only the constants. None calls another except
 * areAllBlank, which negates areNotAllBlank.
 */
package com.solviren.android.common.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ExtendedStringUtils {

    /**
     * In Java regex, \p{Punct} is the ASCII punctuation class, so punctuation outside ASCII is
     * kept by both removal methods.
     */
    private static final String PUNCTUATION_AND_WHITESPACE_REGEX = "[\\p{Punct}\\s]+";

    private static final String PUNCTUATION_REGEX = "\\p{Punct}+";

    private static final String WHITESPACE_REGEX = "\\s+";

    /**
     * Each character here replaces the character at the same index in UNICODE. Both strings hold
     * 60 characters in the same group order, so adding a letter to one without the other shifts
     * every later mapping.
     */
    private static final String PLAIN_ASCII =
        "AaEeIiOoUu" // grave
            + "AaEeIiOoUuYy" // acute
            + "AaEeIiOoUuYy" // circumflex
            + "AaOoNn" // tilde
            + "AaEeIiOoUuYy" // umlaut
            + "Aa" // ring
            + "Cc" // cedilla
            + "OoUu"; // double acute

    private static final String UNICODE =
        "\u00C0\u00E0" + "\u00C8\u00E8" + "\u00CC\u00EC" + "\u00D2\u00F2" + "\u00D9\u00F9" // grave
            + "\u00C1\u00E1" + "\u00C9\u00E9" + "\u00CD\u00ED" + "\u00D3\u00F3" + "\u00DA\u00FA" + "\u00DD\u00FD" // acute
            + "\u00C2\u00E2" + "\u00CA\u00EA" + "\u00CE\u00EE" + "\u00D4\u00F4" + "\u00DB\u00FB" + "\u0176\u0177" // circumflex
            + "\u00C3\u00E3" + "\u00D5\u00F5" + "\u00D1\u00F1" // tilde
            + "\u00C4\u00E4" + "\u00CB\u00EB" + "\u00CF\u00EF" + "\u00D6\u00F6" + "\u00DC\u00FC" + "\u0178\u00FF" // umlaut
            + "\u00C5\u00E5" // ring
            + "\u00C7\u00E7" // cedilla
            + "\u0150\u0151" + "\u0170\u0171"; // double acute

    // Private constructor as not instantiable - all methods are static
    private ExtendedStringUtils(){
    }

    public static void appendIfNotBlank( StringBuilder builder, String part ) {
        if ( StringUtils.isNotBlank( part ) ) {
            builder.append( part );
        }
    }

    /**
     * The separator goes in only when the builder already holds text, from this call or any
     * earlier append. For example, "a" plus ", " and "b" gives "a, b", an empty builder gives "b",
     * and a blank part leaves the builder unchanged.
     */
    public static void appendIfNotBlank( StringBuilder builder, String separator, String part ) {
        if ( StringUtils.isNotBlank( part ) ) {
            if ( builder.length() > 0 ) {
                builder.append( separator );
            }
            builder.append( part );
        }
    }

    /**
     * With no arguments, areNotAllBlank finds nothing and returns false, so this returns true.
     */
    public static boolean areAllBlank( final String... values ) {
        return !areNotAllBlank(values);
    }

    /**
     * Stops at the first value that is not null, empty or whitespace only.
     */
    public static boolean areNotAllBlank( final String... values ) {
        for ( final String value : values ) {
            if ( StringUtils.isNotBlank( value ) ) {
                return true;
            }
        }
        return false;
    }

    public static String emptyIfBlank( String string ) {
        return StringUtils.isBlank( string ) ? "" : string;
    }

    public static CharSequence emptyIfBlank( CharSequence cs ) {
        return StringUtils.isBlank( cs ) ? "" : cs;
    }

    public static String emptyIfNull( String string ) {
        return string != null ? string : "";
    }

    /**
     * Two nulls are equal; a null against a non-null is not, in either order.
     */
    public static boolean equals( String a, String b ) {
        return (a == null && b == null) || (a != null && a.equals( b ));
    }

    public static boolean equalsIgnoreCase( String a, String b ) {
        return (a == null && b == null) || (a != null && a.equalsIgnoreCase( b ));
    }

    public static String getShortTag( Class<?> clazz ) {
        String tag = clazz.getCanonicalName();
        // getCanonicalName is null for anonymous and local classes, so the binary name is used for
        // them.
        if ( tag == null ) {
            tag = clazz.getName();
        }
        // Every occurrence is replaced, e.g. "com.solviren.android.common.util.EuUtil" gives
        // "mq.common.util.EuUtil".
        return tag.replace( "com.solviren.android", "mq" );
    }

    public static boolean isGraphic( CharSequence charSequence ) {
        if ( charSequence == null ) {
            return false;
        }

        // Skips control, format, surrogate, unassigned and separator characters and returns true
        // on the first other one; for example, " \t" gives false and " a" gives true. Surrogates
        // are checked one char at a time, so characters outside the Basic Multilingual Plane do
        // not count on their own.
        for ( int i = 0, n = charSequence.length(); i < n; i++ ) {
            int t = Character.getType( charSequence.charAt( i ) );

            if ( t == Character.CONTROL || t == Character.FORMAT || t == Character.SURROGATE || t == Character.UNASSIGNED || t == Character.SPACE_SEPARATOR || t == Character.LINE_SEPARATOR || t == Character.PARAGRAPH_SEPARATOR ) {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * Remove the accents from a string.
     */
    public static String removeAccents( String str ) {
        if ( str == null ) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int n = str.length();
        for ( int i = 0; i < n; i++ ) {
            char c = str.charAt( i );
            // Characters not in the table pass through unchanged.
            int pos = UNICODE.indexOf( c );
            if ( pos > -1 ) {
                sb.append( PLAIN_ASCII.charAt( pos ) );
            }
            else {
                sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * Remove all punctuation (but not whitespace) from a string. Never returns null.
     *
     * @param str the string to manipulate
     * @return the string with punctuation removed
     */
    @NonNull
    public static String removePunctuation( @Nullable String str ) {
        return str != null ? str.replaceAll( PUNCTUATION_REGEX, "" ) : "";
    }

    /**
     * Remove all punctuation and whitespace from a string. Never returns null.
     *
     * @param str the string to manipulate
     * @return the string with punctuation and whitespace removed
     */
    @NonNull
    public static String removeWhitespaceAndPunctuation( @Nullable String str ) {
        return str != null ? str.replaceAll( PUNCTUATION_AND_WHITESPACE_REGEX, "" ) : "";
    }

    @NonNull
    public static String[] splitOnWhitespace( @Nullable String str ) {
        // Trimming first avoids an empty leading token, so "  a  b " gives ["a", "b"]; an empty or
        // whitespace-only input gives an array holding one empty string, not an empty array.
        return str != null ? str.trim().split( WHITESPACE_REGEX ) : new String[0];
    }

    /**
     * Convert the string to title case: the first letter of each space- or hyphen-separated
     * word is upper case and the rest lower case.
     * <p/>
     * ALLCAPS becomes Allcaps
     * <p/>
     * alllower becomes Alllower
     */
    public static String titleCase( String string ) {
        if ( string == null ) {
            return string;
        }

        // The whole string is upper-cased first, and then all but the first char of each segment
        // is lower-cased, so mixed input such as "mcDONALD" becomes "Mcdonald".
        String match = string.toUpperCase();
        String[] words = match.split( " " );
        StringBuilder buf = new StringBuilder();
        StringBuilder subWord = new StringBuilder();
        for ( int i = 0; i < words.length; i++ ) {
            String word = words[i];
            if ( i > 0 ) {
                buf.append( " " );
            }
            // Splitting drops only trailing empty strings, so inner double hyphens survive: "A--B"
            // gives segments "A", "", "B" and rebuilds as "A--B".
            String[] embeddedWords = word.split( "-" );
            subWord.setLength( 0 );
            for ( int j = 0; j < embeddedWords.length; j++ ) {
                String segment = embeddedWords[j];
                if ( j > 0 ) {
                    subWord.append( "-" );
                }
                if ( segment.length() > 0 ) {
                    subWord.append( segment.charAt( 0 ) );
                    subWord.append( segment.substring( 1 ).toLowerCase() );
                }
            }
            // restore trailing hyphens dropped by split
            int wsDelta = word.length() - subWord.length();
            // For example, "FOO-BAR--" splits into FOO and BAR; subWord "Foo-Bar" is two shorter
            // than the word, so two hyphens are appended.
            while ( wsDelta > 0 ) {
                subWord.append( "-" );
                wsDelta--;
            }
            buf.append( subWord );
        }
        // restore trailing spaces dropped by split
        int wsDelta = match.length() - buf.length();
        // Applies the same length comparison to the whole string: "hi  " rebuilds as "Hi", two
        // chars short, so two spaces are appended.
        while ( wsDelta > 0 ) {
            buf.append( " " );
            wsDelta--;
        }
        return buf.toString();
    }

    public static CharSequence trimCharSequence( CharSequence original ) {
        if ( original == null ) {
            return null;
        }
        // Uses Character.isWhitespace and returns a subSequence of the original rather than a new
        // String. For example, "  ab " ends with start 2 and end 3, end becomes 4, and the result
        // is "ab". An empty input gives end -1, both loops are skipped, and subSequence(0, 0) is
        // empty.
        int startToUse = 0;
        int endToUse = original.length() - 1;

        while ( startToUse < endToUse && Character.isWhitespace( original.charAt( startToUse ) ) ) {
            startToUse++;
        }

        while ( endToUse > startToUse && Character.isWhitespace( original.charAt( endToUse ) ) ) {
            endToUse--;
        }

        // Until here end is an inclusive index; subSequence needs it exclusive.
        endToUse += 1;

        return original.subSequence( startToUse, endToUse );
    }

}
