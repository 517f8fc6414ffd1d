/*
 * German-locale date patterns shared across the app. Quoted parts are literal, so
 * ddMMyyyy_comma_HHmm_Uhr prints "dd.MM.yyyy, HH:mm Uhr", and EE_ddMMyyyy starts with the short
 * weekday name.
 */
package de.lanvevik.wbpro.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatting {
    public static final SimpleDateFormat ddMMyyyy_comma_HHmm_Uhr = new SimpleDateFormat("dd.MM.yyyy',' HH:mm 'Uhr'", Locale.GERMAN);
    public static final SimpleDateFormat ddMMyyyy_HHmmss = new SimpleDateFormat("dd.MM.yyyy-HH:mm:ss", Locale.GERMAN);
    public static final SimpleDateFormat ddMMyyyy = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
    public static final SimpleDateFormat EE_ddMMyyyy = new SimpleDateFormat("EE dd.MM.yyyy", Locale.GERMAN);
    public static final SimpleDateFormat ddMM = new SimpleDateFormat("dd.MM.", Locale.GERMAN);
}
