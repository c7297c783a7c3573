package se.dradedex.milenix;

public class NotificationManager {
}
