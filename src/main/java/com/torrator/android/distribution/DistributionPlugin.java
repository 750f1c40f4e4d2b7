/*
 * Adds a Git-backed local Maven repository to a Gradle build. When applied, it clones the
 * repository into a folder under the user's home directory, or opens an existing clone there.
 * Unless the offline property is set, it pulls. It then closes the Git handle and registers the
 * folder as a Maven repository on the project and on all of its subprojects.
 */
package com.torrator.android.distribution;

import java.io.File;

import com.torrator.android.distribution.eu.GitWrapper;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class DistributionPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        addToAllProjects(project, getLocalRepo(project));
    }

    private static File getLocalRepo(Project project) {
        String homeDir = System.getProperty("user.home");
        File dir = new File(homeDir + "/.gitmaven/dyscan-android/");
        GitWrapper gw = new GitWrapper();
        String absolutePath = dir.getAbsolutePath();

        // A clone is made only when the directory is absent and offline is unset; otherwise the
        // existing checkout is opened, so each GitWrapper gets exactly one of clone or open before
        // pull.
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
        project.allprojects(proj -> addLocalRepo(proj, loc));
    }

    private static void addLocalRepo(Project project, File loc) {
        // The URL is the file: URI of the clone directory, so dependencies are resolved straight
        // from the checked-out working tree.
        project.getRepositories().maven(repo -> repo.setUrl(loc.toURI()));
    }
}
