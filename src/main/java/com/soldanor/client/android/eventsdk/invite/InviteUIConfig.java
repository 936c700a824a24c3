/*
 * Holds process-wide styling values for the invite dashboard as public static fields, grouped by
 * screen section. Each field is a boxed type, so null can mean unset. InviteUI reads the
 * background pair when its screen is created, and reset returns every field to null.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * These values are shared by every screen in the process and read when a screen is created.
 * Changes made after a screen is built reach only screens created later.
 */
public class InviteUIConfig {

	// DASHBOARD
	public static Integer dashboardBackgroundColor;
	/**
	 * When this is non-null, InviteUI uses the image and ignores dashboardBackgroundColor.
	 */
	public static Drawable dashboardBackgroundImage;

	// REWARD SECTION
	public static Typeface dashboardRewardTitleFont;
	public static Float dashboardRewardTitleFontSize;
	/**
	 * Colour fields are Integer so that null can be told apart from any colour int.
	 */
	public static Integer dashboardRewardTitleTextColor;
	
	public static Typeface dashboardRewardDescriptionFont;
	public static Float dashboardRewardDescriptionFontSize;
	public static Integer dashboardRewardDescriptionTextColor;

	public static Integer dashboardRewardRowHeight;

	public static Integer dashboardRewardLandscapeRowHeight;
	public static Integer dashboardRewardPortraitRowHeight;
	public static Integer dashboardRewardImageWidth;
	public static Integer dashboardRewardImageHeight;

	public static Integer dashboardRewardBackgroundColor;

	// New invite section header
	public static Typeface dashboardNewInviteTitleFont;
	public static Float dashboardNewInviteTitleFontSize;
	public static Integer dashboardNewInviteTitleTextColor;
	public static Integer dashboardNewInviteBackgroundColor;

	// Section header
	public static Typeface dashboardSectionTitleFont;
	public static Float dashboardSectionTitleFontSize;
	public static Integer dashboardSectionTitleTextColor;
	public static Integer dashboardSectionTitleBackgroundColor;

	// INVITE SECTION
	public static Typeface dashboardInviteTitleFont;
	public static Float dashboardInviteTitleFontSize;
	public static Integer dashboardInviteTitleTextColor;

	public static Typeface dashboardInviteDetailsFont;
	public static Float dashboardInviteDetailsFontSize;
	public static Integer dashboardInviteDetailsTextColor;

	public static Integer dashboardInviteBackgroundColor;

	// SECTION FOOTER
	public static Typeface dashboardSectionFooterFont;
	public static Float dashboardSectionFooterFontSize;
	public static Integer dashboardSectionFooterTextColor;
	public static Integer dashboardSectionFooterBackgroundColor;

	//INVITE ROW
	public static Integer dashboardInviteRowHeight;

	/**
	 * Clears each field above, so everything afterwards behaves as if nothing had been configured;
	 * for example, InviteUI then sets no background. Because it changes shared static state, it
	 * affects every later screen in the process.
	 */
	public static void reset() {
		dashboardBackgroundColor = null;
		dashboardBackgroundImage = null;

		//REWARD SECTION

		dashboardRewardTitleFont = null;
		dashboardRewardTitleFontSize = null;
		dashboardRewardTitleTextColor = null;

		dashboardRewardDescriptionFont = null;
		dashboardRewardDescriptionFontSize = null;
		dashboardRewardDescriptionTextColor = null;

		dashboardRewardRowHeight = null;

		dashboardRewardLandscapeRowHeight = null;
		dashboardRewardPortraitRowHeight = null;
		dashboardRewardImageWidth = null;
		dashboardRewardImageHeight = null;

		dashboardRewardBackgroundColor = null;

		dashboardNewInviteTitleFont = null;
		dashboardNewInviteTitleFontSize = null;
		dashboardNewInviteTitleTextColor = null;
		dashboardNewInviteBackgroundColor = null;

		// Section header
		dashboardSectionTitleFont = null;
		dashboardSectionTitleFontSize = null;
		dashboardSectionTitleTextColor = null;
		dashboardSectionTitleBackgroundColor = null;

		//INVITE SECTION
		dashboardInviteTitleFont = null;
		dashboardInviteTitleFontSize = null;
		dashboardInviteTitleTextColor = null;

		dashboardInviteDetailsFont = null;
		dashboardInviteDetailsFontSize = null;
		dashboardInviteDetailsTextColor = null;

		dashboardInviteBackgroundColor = null;

		//SECTION FOOTER
		dashboardSectionFooterFont = null;
		dashboardSectionFooterFontSize = null;
		dashboardSectionFooterTextColor = null;
		dashboardSectionFooterBackgroundColor = null;

		//INVITE ROW
		dashboardInviteRowHeight = null;
	}
}
