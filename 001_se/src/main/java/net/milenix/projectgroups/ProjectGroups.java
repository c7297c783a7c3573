package net.milenix.projectgroups;

import java.io.File;

import se.dradedex.milenix.Config;

/**
 * The groups of projects. A group is a folder holding projects; the current group is the one
 * new projects go to: the projects folder of the preferences.
 */
public class ProjectGroups {

    private static final ProjectGroups instance = new ProjectGroups();

    public static ProjectGroups getInstance() {
        return instance;
    }

    public ProjectGroup getCurrentGroup() {
        return new ProjectGroup(new File(Config.getConfig().getMyAlbumsLocation()));
    }

    /**
     * A folder of projects.
     */
    public static class ProjectGroup {

        private final File location;

        public ProjectGroup(File location) {
            this.location = location;
        }

        public File getLocation() {
            return location;
        }

        @Override
        public String toString() {
            return location.getName();
        }
    }
}
