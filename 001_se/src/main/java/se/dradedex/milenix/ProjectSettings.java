package se.dradedex.milenix;

public class ProjectSettings {
}
