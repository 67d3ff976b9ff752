/*
 * Parses the followUp object of a login reply into package-private session fields: device
 * identity, currency formatting, autoplay limits, account and language preferences, branding,
 * feature endpoints and EPG range. The constructor reads each optional section in turn. When a
 * section is missing it falls back to null, empty, false or -1. It also creates the global
 * ServicePackage from the servicePackages section, and the EPG range checks that come after it
 * depend on that step having run first. setReverseEpgDays can later rewrite the reverse EPG
 * window, keeping days and milliseconds in step.
 */
package com.vallenex.android.backoffice.session;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.utils.ItvLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

class FollowUpData {
	
	private static final String TAG = FollowUpData.class.getSimpleName();
	
	/**
	 * Used both when futureEpg is absent and when it is zero or negative.
	 */
	private static final int FORWARD_EPG_DEFAULT_DAYS = 14;
	
	final String customerId;
	final String deviceId;
	final String macAddress;
	final String clientCasId;
	
	final String currency;
	final boolean currencyPrefixed;
	final int limitAutoplayEpisodesCount;
	final long limitAutoplayTimeSeconds;
	/**
	 * MAX_VALUE is kept when the key is missing and also replaces zero or negative values; values
	 * above 100 are clamped to 100.
	 */
	int quotaWarningPercent = Integer.MAX_VALUE;
	/**
	 * Built in the constructor with grouping off, so 1234.5 with two decimals and ',' as separator
	 * formats as 1234,50.
	 */
	final DecimalFormat currencyFormatter;

	final String accountId;	
	final boolean hasVod;
	
	UserAccountObject currentAccount;
	final JSONObject parentalData;
	final boolean parentalControlDefault;
	String parentalUnlock;
	final String regionId;
	final String pin;
	final boolean requiresPin;
	final boolean sharedVod;
	String vuid = "";
	String[] preferredAudio;
	String[] preferredSubtitles;
	
	final String brandingUri;
	final String brandingVersion;
	
	final JSONObject remoteScheduler;
	final boolean hasRS;
	
	final JSONObject analyticsSystem;
	
	final boolean hasMSCS;
	JSONObject mscsData;
	
	private final JSONObject servicePackages;
	private boolean hasServicePackages() {
		return servicePackages != null;
	}
	/**
	 * Returns false when no ServicePackage exists yet or getInstance throws
	 * InstantiationException; the exception is swallowed, so either case reads as the feature
	 * being absent.
	 */
	private boolean hasEpgFeature() {
		boolean ret = false;
		
		try {
			if (ServicePackage.isInstantiated()) {
				if (ServicePackage.getInstance().has(ServicePackage.Feature.EPG)) ret = true;
			}
		} catch (InstantiationException e) {
		}
		
		return ret;
	}
	/**
	 * Same checks as hasEpgFeature, applied to the reverse EPG feature.
	 */
	private boolean hasReverseEpgFeature() {
		boolean ret = false;
		
		try {
			if (ServicePackage.isInstantiated()) {
				if (ServicePackage.getInstance().has(ServicePackage.Feature.REVERSE_EPG)) ret = true;
			}
		} catch (InstantiationException e) {
		}
		
		return ret;
	}
	
	final JSONObject trackingData;
	
	final JSONObject recommendationsData;

	/**
	 * Kept in step with reverseEpgMillis by the constructor and setReverseEpgDays; both are 0
	 * unless the reverse EPG feature is present.
	 */
	int reverseEpgDays;
	long reverseEpgMillis;
	JSONObject promoContent;
	String promoUri;
	
	// default forward EPG range in days
	int forwardEpgDays = FORWARD_EPG_DEFAULT_DAYS;
	
	final String serverVersion;

	String paseoDataUrl = "";
	
	/**
	 * Requires loginReply to hold a followUp object, because every section lookup calls
	 * optJSONObject("followUp") and dereferences the result directly. addonSvcFeatures are passed
	 * on to ServicePackage.instantiate only when a servicePackages object is present.
	 */
	FollowUpData(JSONObject loginReply, ServicePackage.Feature...addonSvcFeatures) {
		
		if (loginReply.optJSONObject("followUp").has("device")) {
			JSONObject deviceData = loginReply.optJSONObject("followUp").optJSONObject("device");
			customerId = deviceData.optString("customerId");
			deviceId = deviceData.optString("deviceId");
			macAddress = deviceData.optString("MACAddress");
			clientCasId = deviceData.optString("clientCasId");
		} else {
			customerId = null;
			deviceId = null;
			macAddress = null;
			clientCasId = null;
		}
		
		// Defaults used when localization is missing or decimalStyle is rejected: two decimals
		// with '.' as separator.
		int decimal = 2;
		char decimalSeparator = '.';
		if (loginReply.optJSONObject("followUp").has("localization")) {
			JSONObject localization = loginReply.optJSONObject("followUp").optJSONObject("localization");
			currency = localization.optString("currencyCharCode");
			String decimalStyle = localization.optString("decimalStyle");
			currencyPrefixed = localization.optBoolean("currencyPrefixed");
			// Example: "999,999.99" passes validation. Removing the 9s leaves ",.", so the
			// separator is '.', and decimal is 10 - 7 - 1 = 2 digits after it. A style made only
			// of 9s leaves ds empty and keeps the defaults.
			if (validateDecimalStyle(decimalStyle)) {
				String ds = decimalStyle.replaceAll("9", ""); //$NON-NLS-1$ //$NON-NLS-2$
				if (ds.length() > 0) {
					decimalSeparator = ds.charAt(ds.length() - 1);
					decimal = decimalStyle.length() - decimalStyle.lastIndexOf(decimalSeparator) - 1;
				}
			}
		} else {
			currency = "";
			currencyPrefixed = false;
		}
		
		if (loginReply.optJSONObject("followUp").has("bingeConfiguration")) {
			JSONObject autoplaySettings = loginReply.optJSONObject("followUp").optJSONObject("bingeConfiguration");
			// -1 stands for a value not supplied, both when the key is missing inside
			// bingeConfiguration and when the whole section is absent.
			limitAutoplayEpisodesCount = autoplaySettings.optInt("limitAutoplayEpisodesCount", -1);
			limitAutoplayTimeSeconds = autoplaySettings.optLong("limitAutoplayTime", -1);
		} else {
			limitAutoplayEpisodesCount = -1;
			limitAutoplayTimeSeconds = -1;
		}
		
		if (loginReply.optJSONObject("followUp").has("nDVRQuotaWarningPercentage")) {
			quotaWarningPercent = loginReply.optJSONObject("followUp").optInt("nDVRQuotaWarningPercentage", 0);
			if (quotaWarningPercent > 100) quotaWarningPercent = 100;
			else if (quotaWarningPercent <= 0) quotaWarningPercent = Integer.MAX_VALUE;
		}
		
		// The pattern is six optional digits plus a fixed fractional part, e.g. "######.00" for
		// two decimals. It is just "######" when the style ends with its separator and decimal is
		// 0.
		StringBuilder decimalFormat = new StringBuilder();
		decimalFormat.append("######"); //$NON-NLS-1$
		if (decimal > 0) {
			decimalFormat.append("."); //$NON-NLS-1$
			for (int i=0;i < decimal;i++) decimalFormat.append("0"); //$NON-NLS-1$
		}
		currencyFormatter = new DecimalFormat(decimalFormat.toString());
		// The symbols start from the default locale; only the decimal separator parsed from
		// decimalStyle is overridden.
		DecimalFormatSymbols s = new DecimalFormatSymbols();
		s.setDecimalSeparator(decimalSeparator);
		currencyFormatter.setDecimalFormatSymbols(s);
		currencyFormatter.setGroupingUsed(false);
		
		if (loginReply.optJSONObject("followUp").has("userData")) {
			JSONObject userData = loginReply.optJSONObject("followUp").optJSONObject("userData");
			accountId = userData.optString("accountId");
			hasVod = userData.optBoolean("hasVOD");
			parentalData = userData.optJSONObject("parentalData");
			// Defaults differ from the missing-userData branch: parentalControlDefault and
			// requiresPin default to true here but are false when userData is absent, and regionId
			// falls back to "default" rather than null.
			parentalControlDefault = userData.optBoolean("parentalControlDefault", true);
			regionId = userData.optString("localizationId", "default");
			pin = userData.optString("pin", null);
			requiresPin = userData.optBoolean("requiresPin", true);
			// recordPrivate defaults to true, so sharedVod is false unless the reply sets
			// recordPrivate to false.
			sharedVod = !userData.optBoolean("recordPrivate", true);
			JSONObject currentSessionDevice = userData.optJSONObject("currentSessionDevice");
			// vuid stays the empty string when there is no currentSessionDevice.
			if (currentSessionDevice != null) vuid = currentSessionDevice.optString("vuId");
			
			String primaryAudioLanguage = userData.optString("primaryAudioLanguage", null);
			String secondaryAudioLanguage = userData.optString("secondaryAudioLanguage", null);
			String primarySubtitlesLanguage = userData.optString("primarySubtitleLanguage", null);
			String secondarySubtitlesLanguage = userData.optString("secondarySubtitleLanguage", null);
			
			// getISO3Language throws MissingResourceException for codes without a three-letter
			// form. The catch leaves whatever was assigned before the throw, so preferredAudio may
			// be set while preferredSubtitles stays null. When both languages are given the
			// primary comes first, e.g. "en" and "fr" give {"eng", "fra"}.
			try {
				if (primaryAudioLanguage != null && secondaryAudioLanguage != null) preferredAudio = new String[] {
					new Locale(primaryAudioLanguage).getISO3Language(), new Locale(secondaryAudioLanguage).getISO3Language()};
				else if (primaryAudioLanguage != null) preferredAudio = new String[] { new Locale(primaryAudioLanguage).getISO3Language() };
				else if (secondaryAudioLanguage != null) preferredAudio = new String[] { new Locale(secondaryAudioLanguage).getISO3Language() };
				else preferredAudio = null;
				
				if (primarySubtitlesLanguage != null && secondarySubtitlesLanguage != null) preferredSubtitles = new String[] {
					new Locale(primarySubtitlesLanguage).getISO3Language(), new Locale(secondarySubtitlesLanguage).getISO3Language()};
				else if (primarySubtitlesLanguage != null) preferredSubtitles = new String[] { new Locale(primarySubtitlesLanguage).getISO3Language() };
				else if (secondarySubtitlesLanguage != null) preferredSubtitles = new String[] { new Locale(secondarySubtitlesLanguage).getISO3Language() };
				else preferredSubtitles = null;
			} catch (MissingResourceException e) {
				//no-op
			}
			
		} else {
			accountId = null;
			hasVod = false;
			parentalData = null;
			parentalControlDefault = false;
			regionId = null;
			pin = null;
			requiresPin = false;
			sharedVod = false;
			preferredAudio = null;
			preferredSubtitles = null;
		}
		
		if (loginReply.optJSONObject("followUp").has("theme")) {
			JSONObject themeData = loginReply.optJSONObject("followUp").optJSONObject("theme");
			brandingUri = themeData.optString("themeURI", null);
			brandingVersion = themeData.optString("themeVersion", null);
		} else {
			brandingUri = null;
			brandingVersion = null;
		}
		
		if (loginReply.optJSONObject("followUp").has("mobileRs")) {
			remoteScheduler = loginReply.optJSONObject("followUp").optJSONObject("mobileRs");
			// hasRS needs both a mobileRs object and a non-empty endPoint string inside it.
			hasRS = remoteScheduler != null && !remoteScheduler.optString("endPoint", "").equals("");
		} else {
			remoteScheduler = null;
			hasRS = false;
		}
		
		if (loginReply.optJSONObject("followUp").has("analytics")) {
			analyticsSystem = loginReply.optJSONObject("followUp").optJSONObject("analytics");
		} else {
			analyticsSystem = null;
		}
		
		if (loginReply.optJSONObject("followUp").has("multiscreenData")) {
			hasMSCS = loginReply.optJSONObject("followUp").optJSONObject("multiscreenData").optBoolean("multiscreenFlag");
		} else {
			hasMSCS = false;
		}
		
		// This must run before the EPG checks below, which only see features once ServicePackage
		// has been instantiated here.
		if (loginReply.optJSONObject("followUp").has("servicePackages")) {
			servicePackages = loginReply.optJSONObject("followUp").optJSONObject("servicePackages");
			// has() is also true for a non-object value, which optJSONObject turns into null; the
			// null check then skips instantiation.
			if (hasServicePackages()) {
				ServicePackage.instantiate(servicePackages, addonSvcFeatures);
			}
		} else {
			servicePackages = null;
		}
		
		if (loginReply.optJSONObject("followUp").has("deviceRecordData")) {
			trackingData = loginReply.optJSONObject("followUp").optJSONObject("deviceRecordData");
		} else {
			trackingData = null;
		}
		
		if (loginReply.optJSONObject("followUp").has("recommendations")) {
			recommendationsData = loginReply.optJSONObject("followUp").optJSONObject("recommendations");
		} else {
			recommendationsData = null;
		}
		
		// futureEpg is honoured only with the EPG feature; a zero or negative value keeps 14 days.
		if (hasEpgFeature() && loginReply.optJSONObject("followUp").has("futureEpg")) {
			forwardEpgDays = loginReply.optJSONObject("followUp").optInt("futureEpg", FORWARD_EPG_DEFAULT_DAYS);
			if (forwardEpgDays <= 0) forwardEpgDays = FORWARD_EPG_DEFAULT_DAYS;
		}
		
		if (hasReverseEpgFeature() && loginReply.optJSONObject("followUp").has("reverseEpg")) {
			reverseEpgDays = loginReply.optJSONObject("followUp").optInt("reverseEpg");
			// Example: reverseEpg 7 gives 7 × 86,400,000 = 604,800,000 ms.
			reverseEpgMillis = TimeUnit.DAYS.toMillis(reverseEpgDays);
		} else {
			reverseEpgDays = 0;
			reverseEpgMillis = 0;
		}
		
		serverVersion = loginReply.optJSONObject("followUp").optString("serverversion");
		
		if (loginReply.optJSONObject("followUp").has("policyManagerData")) {
			// paseoDataUrl stays empty when policyManagerData is missing.
			paseoDataUrl = loginReply.optJSONObject("followUp").optJSONObject("policyManagerData").optString("endPoint");
		}
		
		// only the top-level keys are logged, the data itself holds the PIN and device identifiers
		ItvLog.d(TAG, String.valueOf(loginReply.names()));
	}
	
	/**
	 * Accepts only strings longer than five characters made solely of '9', '.' and ','. "9.99" is
	 * rejected for its length and "99 999.99" for its space; either way the constructor keeps its
	 * defaults.
	 */
	private boolean validateDecimalStyle(String decimalStyle) {
		boolean ret = false;
		
		String s = decimalStyle;
		
		if (s.length() > 5) {
			s = s.replaceAll(
					"9", ""); //$NON-NLS-1$ //$NON-NLS-2$
			s = s.replaceAll("\\.", ""); //$NON-NLS-1$ //$NON-NLS-2$
			s = s.replaceAll(",", ""); //$NON-NLS-1$ //$NON-NLS-2$
			ret = s.length() == 0;
		}
		
		return ret;
	}
	
	/**
	 * Recomputes the millisecond window from the new day count so both fields stay consistent.
	 */
	final void setReverseEpgDays(int days) {
		reverseEpgDays = days;
		reverseEpgMillis = TimeUnit.DAYS.toMillis(reverseEpgDays);
	}
}
