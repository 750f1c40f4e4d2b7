/*
 * Does the same as the other DistributionPlugin, but uses a separate clone directory,
 * dyscan-android-eu, under .gitmaven in the user's home. It clones or opens the checkout, pulls
 * unless offline, closes the handle, and then registers the folder as a Maven repository on the
 * project and all of its subprojects.
 */
package com.torrator.android.distribution.eu;

import java.io.File;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class DistributionPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        addToAllProjects(project, getLocalRepo(project));
    }

    private static File getLocalRepo(Project project) {
        String homeDir = System.getProperty("user.home");
        File dir = new File(homeDir + "/.gitmaven/dyscan-android-eu/");
        GitWrapper gw = new GitWrapper();
        String absolutePath = dir.getAbsolutePath();

        // The offline property decides two things: whether a missing directory is cloned, and
        // whether pull runs below.
        if(!dir.isDirectory() && !project.hasProperty("offline")) {
            gw.clone(absolutePath, "git@github.com:example-vendor/example-repo.git");
        } else {
            gw.open(absolutePath);
        }

        try {
            if (!project.hasProperty("offline")) {
                gw.pull();
            }
        } finally {
            gw.close();
        }
        return dir;
    }

    private static void addToAllProjects(Project project, File loc) {
        // allprojects applies the action to this project and to every subproject, so all of them
        // resolve from the same local folder.
        project.allprojects(proj -> addLocalRepo(proj, loc));
    }

    private static void addLocalRepo(Project project, File loc) {
        project.getRepositories().maven(repo -> repo.setUrl(loc.toURI()));
    }
}
