package se.dradedex.milenix;

public class PluginManager {
}
