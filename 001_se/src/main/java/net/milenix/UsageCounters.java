package net.milenix;

public class UsageCounters {
}
