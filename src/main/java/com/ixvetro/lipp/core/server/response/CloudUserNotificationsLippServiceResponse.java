package com.ixvetro.lipp.core.server.response;

public class CloudUserNotificationsLippServiceResponse extends LippServiceResponse {

    public Notifications result;

    /**
     * Whether each kind of push notification is on; field names are the NotificationType names.
     */
    public static class Notifications {
        public boolean NEW_FRIEND;
        public boolean LIKES;
        public boolean LIKES_STAGES;
        public boolean VIEWS;
        public boolean FB_FRIENDS;
    }
}
