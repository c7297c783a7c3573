package se.dradedex.milenix;

public class RecoveryTool {
}
