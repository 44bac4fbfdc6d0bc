/*
 * Keeps the chosen language in the default shared preferences under one key and applies it to a
 * context. setLocale both saves and applies, so loadLanguageContext writes back the value it has
 * just read. Applying also sets the process-wide default Locale and returns a new context built
 * from the updated configuration.
 */
package com.evsario.photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

public abstract class LocaleHelper
{

	public static String getSavedLanguage(Context context, String defaultlanguage)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	    return preferences.getString(SELECTED_LANGUAGE, defaultlanguage);
	}
	
	public static Context loadLanguageContext(Context context, String defaultlanguage)
	{
		String lang = getSavedLanguage(context, defaultlanguage);
		return setLocale(context, lang);
	}
	
	private static void saveLanguage(Context context, String language)
	{
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putString(SELECTED_LANGUAGE, language);
		// apply writes to disk asynchronously, while the in-memory preferences change at once.
		editor.apply();
	}

	public static Context setLocale(Context context, String language)
	{
		saveLanguage(context, language);
		return applyLocale(context, language);		
	}
	
	private static Context applyLocale(Context context, String language)
	{
		// Only a language code such as "de" is used, with no country.
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
	
		Configuration config = context.getResources().getConfiguration();
		
	    config.setLocale(locale);
	    config.setLayoutDirection(locale);
	    	    
	    return context.createConfigurationContext(config);
	}
	
	private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";
}
