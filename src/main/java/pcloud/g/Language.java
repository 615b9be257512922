package pcloud.g;

import java.util.Locale;

/**
 * The language of the program's texts, kept in the settings.
 */
public class Language
{
	public static void setLocale(Locale locale)
	{
		Locale.setDefault(locale);
		Settings.set("language", locale.toString());
	}
}
