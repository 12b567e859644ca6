/*
 * Checks at run time whether optional platform features are present and tells the user about any
 * that are not. meetsRequirements checks every requested item, gathers all failures into one set
 * and shows a single alert listing them. It returns true only if every item passed, so an empty
 * set returns true and shows nothing. meetsRequirement is the one-item form of the same check.
 */
package com.garrivan.localnews41;

import android.content.Context;

import com.telvarix.apex.diagnostics.Require;

import java.util.EnumSet;

public class Configuration
{
	private final Context mContext;

	public Configuration(Context inContext)
	{
		mContext = inContext;
	}

	public static enum Requirement
	{
		GOOGLE_MAPS,
	}

	public boolean meetsRequirement(Requirement inRequirement)
	{
		Require.notNull(inRequirement, "Parameter:inRequirement must not be null!");
		return meetsRequirements(EnumSet.of(inRequirement));
	}

	public boolean meetsRequirements(EnumSet<Requirement> inRequirements)
	{
		Require.notNull(inRequirements, "Parameter:inRequirements must not be null!");
		boolean meetsRequirements = true;
		EnumSet<Requirement> failedRequirements = EnumSet.noneOf(Requirement.class);
		for (Requirement requirement : inRequirements)
		{
			boolean metRequirement = checkRequirement(requirement);
			if (!metRequirement)
				failedRequirements.add(requirement);
			// Checking continues after a failure, so every missing requirement ends up in the
			// report.
			meetsRequirements &= metRequirement;
		}
		if (!failedRequirements.isEmpty())
			reportFailedRequirements(failedRequirements);
		return meetsRequirements;
	}

	private boolean checkRequirement(Requirement inRequirement)
	{
		boolean isPresent = false;
		// A requirement without a case here stays false.
		switch (inRequirement)
		{
			case GOOGLE_MAPS:
				isPresent = checkForGoogleMaps();
				break;
		}
		return isPresent;
	}

	private boolean checkForGoogleMaps()
	{
		boolean isPresent = true;
		try
		{
			// Looks up the maps library's activity class by name. A ClassNotFoundException means
			// the library is absent on this device.
			Class.forName("com.google.android.maps.MapActivity");
		}
		catch (ClassNotFoundException cnfe)
		{
			isPresent = false;
		}
		return isPresent;
	}

	private void reportFailedRequirements(EnumSet<Requirement> inFailedRequirements)
	{
		LocalNews ln = LocalNews.getInstance();
		String title = mContext.getString(R.string.configuration_error);
		// The message is the general configuration text, followed by the text for each failed
		// requirement, each on its own new line.
		StringBuilder message = new StringBuilder(mContext.getString(R.string.configuration_message) + "\n");
		for (Requirement requirement : inFailedRequirements)
		{
			message.append("\n");
			switch (requirement)
			{
				case GOOGLE_MAPS:
					message.append(mContext.getString(R.string.configuration_google_maps));
					break;
			}
		}
		if (message.length() > 0)
			ln.showAlertTitled(title, message.toString(), false);
	}
}
