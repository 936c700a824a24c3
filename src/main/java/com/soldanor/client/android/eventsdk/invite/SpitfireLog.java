/*
 * Sends invite UI events through EventAPITeleporter. Each event is named by the prefix plus the
 * enum constant, with the page, the channel or a caller's map attached as key-value pairs.
 */
package com.soldanor.client.android.eventsdk.invite;

import java.util.HashMap;
import java.util.Map;

final class SpitfireLog {

  enum Page {
    Contacts,
    InviteAction,
    Main,
    TwitterDirectMessage,
    TwitterLogin
  };

  enum Event {
    back,
    cancelSelectInvite,
    delete,
    Refresh,
    selectContact,
    selectChannel,
    selectInvite,
    sendInvite,
    deletePendingInvite,
    deleteAcceptedInvite,
    clickPendingInvite,
    clickAcceptedInvite,
    claimReward
  };
  
  private static final String PAGE = "page";
  private static final String CHANNEL = "channel";
  
  /**
   * Event names are this prefix plus the enum constant name, e.g.
   * "com.soldanor.client.kInvite.sendInvite", so renaming a constant changes the logged name.
   */
  private static final String EVENT_PREFIX = "com.soldanor.client.kInvite.";

  public static void log(Page page, Event event) {
    Map<String, String> keyValuePairs = new HashMap<String, String>();
    // The page is stored under its enum constant name.
    keyValuePairs.put(PAGE, page.toString());
    EventAPITeleporter.getInstance().logEvent(EVENT_PREFIX + event, null, keyValuePairs);
  }
  
  public static void log(Event event, String channel) {
    Map<String, String> keyValuePairs = new HashMap<String, String>();
    // A null channel leaves the map empty; the one-argument log overload relies on this.
    if(channel != null) {
    	keyValuePairs.put(CHANNEL, channel);
    }
    EventAPITeleporter.getInstance().logEvent(EVENT_PREFIX + event, null, keyValuePairs);
  }

  public static void log(Event event) {
  	log(event, null);
  }
  
  public static void logWithKeyValuePair(Event event, Map<String, String> keyValuePairs) {
	  // The caller's map is passed through without adding a page or channel.
	  EventAPITeleporter.getInstance().logEvent(EVENT_PREFIX + event, null, keyValuePairs);
  }
}
