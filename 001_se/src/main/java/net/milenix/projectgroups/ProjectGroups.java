package net.milenix.projectgroups;
public class ProjectGroups {
    public static ProjectGroups getInstance() { return null; }
}
