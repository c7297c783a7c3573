package se.dradedex.milenix;

public class FileCopier {
}
