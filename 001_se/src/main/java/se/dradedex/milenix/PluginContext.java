package se.dradedex.milenix;

public class PluginContext {
}
